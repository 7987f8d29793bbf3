package com.calnenex.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dallatec.stream.EcgManager;
import com.dallatec.stream.SampleConfig;
import com.dallatec.stream.buffer.DisplayBufferReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Connects the demo recorder as the SDK does (DeviceConnector and ConnectionHandler): DeviceHelper
 * attaches it, the EcgManager gets the handler, the display listener and the record callback, and
 * the handler applies the recorder's SampleConfig and starts the stream on device info.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoRecorderTest {

    /** The display listener, as EcgDataReceiver takes the data. */
    static final class Receiver implements DisplayBufferReader.DisplayListener {
        final AtomicInteger samples = new AtomicInteger();
        volatile int heartRate = -1;
        volatile int rr = -1;
        volatile int battery = -1;
        volatile Boolean leadOff;
        volatile short[] accel;
        volatile float vector;

        @Override public void onAccelerateVector(float v) { vector = v; }
        @Override public void onAccelerate(short x, short y, short z) { accel = new short[] {x, y, z}; }
        @Override public void onLeadInfo(short lead) { }
        @Override public void onLeadOff(boolean off) { leadOff = off; }
        @Override public void onBattery(int level) { battery = level; }
        @Override public void onEcg(short[] data) { samples.addAndGet(data.length); }
        @Override public void onHeartRate(int hr) { if (hr > 0) heartRate = hr; }
        @Override public void onRR(int ms) { if (ms < 10000) rr = ms; }
        @Override public void onEnd() { }
    }

    final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
    final Receiver receiver = new Receiver();
    EcgManager manager;

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(msg.what + "/" + (msg.what == 1004 ? msg.obj.getClass().getSimpleName() : msg.arg1));
            try {
                if (msg.what == 1004) {
                    SampleConfig.applyFrom((SampleConfig) msg.obj);
                    DeviceHelper.applySampleParams(SampleConfig.getCurrent().getParams());
                    manager.getController().applyConfig();
                } else if (msg.what == 1003 && msg.arg1 == 1 && manager.isConnected()) {
                    manager.start();
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    };

    static void waitFor(String what, long millis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        waitFor("", millis + 1000, () -> System.currentTimeMillis() >= end);
    }

    @Before
    public void connect() throws Exception {
        DeviceHelper helper = DeviceHelper.getInstance();
        helper.init(RuntimeEnvironment.getApplication());
        manager = DeviceHelper.getEcgManager();
        manager.setHandler(handler);
        manager.registerListeners(receiver);
        helper.connect("00:11:22:33:44:55", 1);
        waitFor("device info", 5000, () -> messages.contains("1003/1"));
    }

    @After
    public void disconnect() throws Exception {
        manager.release();
        manager.getDevice().close();
        manager.stop();
        manager.flush();
    }

    @Test
    public void connectsAndItsDataReachesTheDisplayListenerAtTheSampleRate() throws Exception {
        assertEquals(Arrays.asList("1002/1", "1001/2", "1004/SampleConfig", "1003/1"), messages);
        assertEquals("H10000000001", manager.getDeviceInfo().getDeviceId());
        assertEquals(0, manager.getDeviceInfo().getDeviceCode());
        assertEquals(200, SampleConfig.getCurrent().getEcgSampleRate());

        // The display waits for a second of data before it shows any.
        run(2500);
        int before = receiver.samples.get();
        run(3000);
        int shown = receiver.samples.get() - before;
        assertEquals(3 * 200, shown, 3 * 200 / 10);
        assertEquals(72, receiver.heartRate, 2);
        assertEquals(60000 / 72, receiver.rr, 15);
        assertEquals(3, receiver.battery);
        assertEquals(Boolean.FALSE, receiver.leadOff);
        assertEquals(256, receiver.accel[2]);
        assertEquals(1.0, receiver.vector, 0.05);
        assertTrue(manager.isReady());
        assertFalse(receiver.samples.get() == 0);
    }
}
