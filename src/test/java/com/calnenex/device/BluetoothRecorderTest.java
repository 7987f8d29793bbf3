/*
 * Connects a fake Bluetooth recorder through DeviceHelper under Robolectric and checks what the
 * SDK's connection flow does with it. Setup registers the handler and Receiver, connects by the
 * recorder's address and waits for a 1003 message; the handler applies each 1004 SampleConfig and
 * starts the manager on 1003 with arg1 1. Tests then check the message sequence and data rates, a
 * filter-mode round trip over the link, and the 1001/3 message after the link drops. waitFor, run
 * and Receiver come from DemoRecorderTest.
 */
package com.calnenex.device;

import static com.calnenex.device.DemoRecorderTest.run;
import static com.calnenex.device.DemoRecorderTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dallatec.device.BluetoothGalriZo;
import com.dallatec.device.BluetoothRecorder;
import com.dallatec.stream.EcgManager;
import com.dallatec.stream.GalriZo;
import com.dallatec.stream.SampleConfig;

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

/**
 * Connects the Bluetooth recorder as the SDK does (DeviceConnector and ConnectionHandler), with
 * DeviceHelper set to the Bluetooth device code.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothRecorderTest {

    /**
     * Synchronized list, since the handler appends to it while the test's wait conditions read it.
     */
    final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
    final DemoRecorderTest.Receiver receiver = new DemoRecorderTest.Receiver();
    EcgManager manager;
    BluetoothRecorder recorder;

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Logs each message as what/arg1, or what/class name for 1004, so tests compare
            // sequences as plain strings.
            messages.add(msg.what + "/" + (msg.what == 1004 ? msg.obj.getClass().getSimpleName() : msg.arg1));
            try {
                if (msg.what == 1004) {
                    // applyFrom must run first, so the params DeviceHelper applies and the
                    // controller's applyConfig both see the recorder's values.
                    SampleConfig.applyFrom((SampleConfig) msg.obj);
                    DeviceHelper.applySampleParams(SampleConfig.getCurrent().getParams());
                    manager.getController().applyConfig();
                } else if (msg.what == 1003 && msg.arg1 == 1 && manager.isConnected()) {
                    // Starts only while still connected; a 1003/0 is logged but starts nothing.
                    manager.start();
                }
            } catch (Exception e) {
                // handleMessage cannot throw checked exceptions, so failures are rethrown as
                // AssertionError.
                throw new AssertionError(e);
            }
        }
    };

    @Before
    public void connect() throws Exception {
        recorder = new BluetoothRecorder("B09150600001", "ECG-B09", "00:1B:10:09:00:01", 72, "B1.02");
        DeviceHelper helper = DeviceHelper.getInstance();
        helper.setDisplayMode(100000);
        helper.init(RuntimeEnvironment.getApplication());
        manager = DeviceHelper.getEcgManager();
        manager.setHandler(handler);
        manager.registerListeners(receiver);
        helper.connect(recorder.device.getAddress(), BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // Either 1003 value ends the wait; the first test then demands 1003/1.
        waitFor("device info", 5000, () -> messages.contains("1003/1") || messages.contains("1003/0"));
    }

    // As DeviceConnector.disconnect does.
    @After
    public void disconnect() throws Exception {
        manager.release();
        manager.getDevice().close();
        manager.stop();
        manager.flush();
        recorder.drop();
    }

    @Test
    public void connectsOverTheSocketAndItsEcgReachesTheDisplayListener() throws Exception {
        // Unlike the demo recorder, no 1002 message comes first.
        assertEquals(Arrays.asList("1001/2", "1004/SampleConfig", "1003/1"), messages);
        assertTrue(manager.getDevice() instanceof BluetoothGalriZo);
        assertEquals("B09150600001", manager.getDevice().getSerialNumber());
        assertEquals(200, SampleConfig.getCurrent().getEcgSampleRate());

        // Lets the display's startup pass before the measured window begins.
        run(2500);
        int before = receiver.samples.get();
        run(3000);
        // 3 s at 200 Hz is 600 samples, allowed 10% (60) either way.
        assertEquals(3 * 200, receiver.samples.get() - before, 3 * 200 / 10);
        assertEquals(72, receiver.heartRate, 2);
        assertEquals(3, receiver.battery);
    }

    // As DeviceConnector.switchEcgMode and checkEcgStatus do.
    @Test
    public void filterModeRoundTripOverTheLink() throws Exception {
        GalriZo device = manager.getDevice();
        // Stop, set mode, request and start must each succeed over the link, with filter on and
        // then off.
        for (boolean filter : new boolean[] {true, false}) {
            assertTrue(device.stopStream());
            device.setRawMode(filter);
            assertTrue(device.requestEcgMode());
            assertEquals(filter, device.isFilterMode());
            assertTrue(device.startStream());
        }
        int before = receiver.samples.get();
        run(2500);
        // More than a second's 200 samples in 2.5 s shows the stream restarted.
        assertTrue(receiver.samples.get() > before + 200);
    }

    @Test
    public void theLinkDroppingPostsLost() throws Exception {
        // Cleared so the wait sees only messages posted after the drop.
        messages.clear();
        recorder.drop();
        waitFor("link lost", 3000, () -> messages.contains("1001/3"));
        assertFalse(manager.isConnected());
    }
}
