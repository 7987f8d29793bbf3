/*
 * Connects the demo recorder through DeviceHelper under Robolectric and checks the SDK's path from
 * link to display and record files. The handler sits on the main looper, which waitFor and run
 * idle while they poll; it logs every message, applies each 1004 SampleConfig and starts the
 * manager on 1003/1. Tests check the message sequence and Receiver's values, a recording that
 * BaseParser reads back to the displayed samples and RR values, stopping and restarting the
 * stream, and that disconnect stops the data.
 */
package com.calnenex.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dallatec.record.RecordInfo;
import com.dallatec.stream.EcgManager;
import com.dallatec.stream.GalriZo;
import com.dallatec.stream.SampleConfig;
import com.dallatec.stream.buffer.DisplayBufferReader;
import com.dallatec.stream.buffer.FileInfo;
import com.dallatec.stream.buffer.RecordCallback;
import com.ecgfile.reader.BaseParser;
import com.ecgfile.reader.packet.DataPacket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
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
        /**
         * Total samples over all onEcg calls; atomic, as the test reads it while the listener adds
         * to it.
         */
        final AtomicInteger samples = new AtomicInteger();
        /**
         * These fields start at -1 or null so an unreported value is told apart from a real one.
         */
        volatile int heartRate = -1;
        volatile int rr = -1;
        volatile int battery = -1;
        volatile Boolean leadOff;
        volatile short[] accel;
        volatile float vector;

        @Override public void onAccelerateVector(float v) { vector = v; }
        @Override public void onAccelerate(short x, short y, short z) { accel = new short[] {x, y, z}; }
        @Override public void onTemperature(short temperature) { }
        @Override public void onLeadOff(boolean off) { leadOff = off; }
        @Override public void onBattery(int level) { battery = level; }
        final List<Short> shown = Collections.synchronizedList(new ArrayList<Short>());

        /**
         * Keeps the first sample of each chunk, in order; the record test searches this list for
         * the parsed samples.
         */
        @Override public void onEcg(short[] data) { samples.addAndGet(data.length); shown.add(data[0]); }
        /**
         * Only positive rates are kept, so a 0 never hides the last real one.
         */
        @Override public void onHeartRate(int hr) { if (hr > 0) heartRate = hr; }
        /**
         * Values of 10000 ms or more are ignored, keeping the last shorter RR.
         */
        @Override public void onRR(int ms) { if (ms < 10000) rr = ms; }
        @Override public void onEnd() { }
    }

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
    final Receiver receiver = new Receiver();
    EcgManager manager;

    /**
     * Same handling as in BluetoothRecorderTest; built on the main looper, whose queued messages
     * waitFor delivers by idling it.
     */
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

    /**
     * Checks the condition first, so one already true returns at once; otherwise it fails with the
     * label past the deadline, else idles the main looper to deliver handler messages and sleeps
     * 20 ms.
     */
    static void waitFor(String what, long millis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Keeps the looper turning for millis of wall time; the extra second keeps waitFor's own
     * deadline from firing first, e.g. run(2500) allows 3500 ms.
     */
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
        // Unlike the Bluetooth test, only 1003/1 ends the wait.
        waitFor("device info", 5000, () -> messages.contains("1003/1"));
    }

    boolean closed;

    // As DeviceConnector.disconnect does.
    @After
    public void disconnect() throws Exception {
        if (!closed) {
            closed = true;
            manager.release();
            manager.getDevice().close();
            manager.stop();
            manager.flush();
        }
    }

    @Test
    public void connectsAndItsDataReachesTheDisplayListenerAtTheSampleRate() throws Exception {
        // Any extra or reordered message up to the start fails here.
        assertEquals(Arrays.asList("1002/1", "1001/2", "1004/SampleConfig", "1003/1"), messages);
        assertEquals("H10000000001", manager.getDeviceInfo().getDeviceId());
        assertEquals(0, manager.getDeviceInfo().getDeviceCode());
        assertEquals(200, SampleConfig.getCurrent().getEcgSampleRate());

        // The display waits for a second of data before it shows any.
        run(2500);
        int before = receiver.samples.get();
        run(3000);
        int shown = receiver.samples.get() - before;
        // 3 s at 200 Hz is 600 samples, allowed 60 either way.
        assertEquals(3 * 200, shown, 3 * 200 / 10);
        assertEquals(72, receiver.heartRate, 2);
        // 60000 / 72 is 833 ms, the RR interval at 72 bpm, allowed 15 ms.
        assertEquals(60000 / 72, receiver.rr, 15);
        assertEquals(3, receiver.battery);
        assertEquals(Boolean.FALSE, receiver.leadOff);
        assertEquals(256, receiver.accel[2]);
        assertEquals(1.0, receiver.vector, 0.05);
        assertTrue(manager.isReady());
        assertFalse(receiver.samples.get() == 0);
    }

    @Test
    public void recordsAFilePairThatBaseParserReadsBack() throws Exception {
        List<String> events = Collections.synchronizedList(new ArrayList<String>());
        List<FileInfo> files = Collections.synchronizedList(new ArrayList<FileInfo>());
        RecordInfo[] end = new RecordInfo[1];
        manager.setCallback(new RecordCallback() {
            @Override public void onRecordStart(RecordInfo record) { events.add("start " + record.recordId); }
            @Override public void onFileCreated(FileInfo info) { events.add("created"); files.add(info); }
            @Override public void onFileClosed(FileInfo info) { events.add("closed " + info.name); }
            @Override public void onRecordEnd(RecordInfo record) { events.add("end " + record.recordId); end[0] = record; }
            @Override public void onRecordError(Exception e) { events.add("error " + e); }
        });
        File dir = new File(folder.getRoot(), "20261213050000");
        // A second of streaming before recording begins.
        run(1000);
        // Record id 7 comes back in the start and end events and as end[0].id.
        manager.startRecording(7, dir.getPath());
        run(4500);
        // The checks below read the events with no wait, so onFileClosed and onRecordEnd must have
        // arrived by the time flush returns.
        manager.flush();

        String name = files.get(0).name;
        assertEquals(Arrays.asList("start 7", "created", "closed " + name, "end 7"), events);
        // Three two-digit fields, then a 36-character hex and dash id, the length of a UUID
        // string.
        assertTrue(name, name.matches("\\d\\d-\\d\\d-\\d\\d-[0-9a-f-]{36}"));
        assertEquals(7, end[0].id);
        assertEquals(1, end[0].items.size());
        // The record task writes a second of data a second.
        assertTrue(end[0].duration >= 2);
        assertTrue(end[0].size > 0);

        List<Short> recorded = new ArrayList<Short>();
        List<DataPacket> packets = new ArrayList<DataPacket>();
        BaseParser parser = new BaseParser() {
            @Override public void onPacket(DataPacket packet) { packets.add(packet); }
            @Override protected void onSamples(short[] samples) {
                // Stored samples sit 2048 above the displayed ones; the shift lets recorded be
                // matched against Receiver.shown.
                for (short s : samples) recorded.add((short) (s - 2048));
            }
        };
        // Each file of the pair must report the record's duration and is read whole from 0, so
        // both feed recorded and packets.
        for (String suffix : new String[] {"_main.MED", "_trend.MED"}) {
            parser.loadFile(new File(dir, name + suffix).getPath());
            assertEquals(end[0].duration, parser.getInfo().getDuration());
            parser.readSegment((short) 0, parser.getInfo().getDuration());
        }
        // Both files together give duration times 200 samples, e.g. 600 for 3 s.
        assertEquals(end[0].duration * 200, recorded.size());
        // The display may still be behind, so this waits until the parsed samples appear as one
        // consecutive run of shown.
        waitFor("the recorded samples shown", 5000, () -> Collections.indexOfSubList(receiver.shown, recorded) >= 0);
        assertFalse(packets.isEmpty());
        for (DataPacket packet : packets) {
            // Each packet's value is its RR in ms, so it must sit at 833 give or take 15.
            assertEquals(60000 / 72, packet.value, 15);
        }
    }

    // As DeviceConnector.switchEcgMode and checkEcgStatus do: the demo recorder has no 0.5 Hz
    // filter, and its stream comes back after each stop.
    @Test
    public void filterModeRoundTripOnTheDevice() throws Exception {
        GalriZo device = manager.getDevice();
        assertTrue(device.isOpen());
        assertTrue(device.stopStream());
        assertFalse(device.isOpen());
        device.setRawMode(true);
        assertTrue(device.startStream());
        assertTrue(device.stopStream());
        // requestEcgMode fails here, and setRawMode(true) has not turned filter mode on.
        assertFalse(device.requestEcgMode());
        assertFalse(device.isFilterMode());
        // Cleared so the wait needs a fresh 1003/1, which the handler answers by starting the
        // manager again.
        messages.clear();
        assertTrue(device.startStream());
        waitFor("device info", 5000, () -> messages.contains("1003/1"));
        // The display waits for a second of data again.
        int before = receiver.samples.get();
        run(2500);
        // More than 200 new samples in 2.5 s shows data flows again after the restart.
        assertTrue(receiver.samples.get() > before + 200);
    }

    @Test
    public void disconnectEndsTheStreamAndPostsTheDisconnectedMessages() throws Exception {
        run(1500);
        messages.clear();
        // Calls teardown directly; closed turns the later @After call into a no-op.
        disconnect();
        // Exactly two messages are expected after disconnect, and the next line fixes their order.
        waitFor("disconnected", 2000, () -> messages.size() == 2);
        assertEquals(Arrays.asList("1002/2", "1001/3"), messages);
        assertFalse(manager.isConnected());
        int stopped = receiver.samples.get();
        run(500);
        // Not one sample may arrive in the half second after disconnect.
        assertEquals(stopped, receiver.samples.get());
    }
}
