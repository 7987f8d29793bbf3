package com.calnenex.osdk;

import static com.calnenex.osdk.Osdk.helper;
import static com.calnenex.osdk.Osdk.next;
import static com.calnenex.osdk.Osdk.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calnenex.osdk.beans.CollectErr;
import com.calnenex.osdk.beans.ConnectErr;
import com.calnenex.osdk.connection.DeviceConnector;

import org.junit.After;
import org.junit.Before;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import cloud.OsdkCloud;

/**
 * The SDK set up against the cloud stand-in, with a record callback that writes what it gets, and the
 * demo recorder to connect.
 */
abstract class DemoRecording {
    OsdkCloud cloud;
    final List<String> events = Osdk.events();
    final List<String> connection = Osdk.events();
    /** How often each live-data callback came. */
    final ConcurrentHashMap<String, AtomicInteger> calls = new ConcurrentHashMap<String, AtomicInteger>();

    void count(String name) {
        calls.computeIfAbsent(name, k -> new AtomicInteger()).incrementAndGet();
    }

    int calls(String name) {
        AtomicInteger n = calls.get(name);
        return n == null ? 0 : n.get();
    }

    final EcgOpenApiCallback.RecordCallback record = new EcgOpenApiCallback.RecordCallback() {
        @Override public void recordStart(String id) { events.add("start " + id); }
        @Override public void recordEnd(String id) { events.add("end " + id); }
        @Override public void recordTime(int second) { count("recordTime"); }
        @Override public void recordStatistics(String id, int averageHeartRate, int[] heartRates, int[] rhythms, int rhythmType) {
            events.add("statistics " + id + " " + averageHeartRate + " " + Arrays.toString(heartRates) + " "
                    + Arrays.toString(rhythms) + " " + rhythmType);
        }
        @Override public void startFailed(CollectErr err) { events.add("failed " + err.getCode() + " " + err.getMsg()); }
        @Override public void ecg(int[] value) { count("ecg"); }
        @Override public void heartRate(int value) { count("heartRate"); }
        @Override public void RR(int ms) { count("RR"); }
        @Override public void battery(int value) { count("battery"); }
        @Override public void leadOff(boolean isOff) { count("leadOff " + isOff); }
        @Override public void addAccelerate(short x, short y, short z) { count("accelerate"); }
        @Override public void addAccelerateVector(float vector) { count("vector"); }
    };

    @Before
    public void start() throws Exception {
        cloud = Osdk.startCloud();
        Osdk.init();
        helper.setRecordCallback(record);
        helper.setConnectCallback(new EcgOpenApiCallback.ConnectCallback() {
            @Override public void deviceSocketConnect(int sampleRate) { connection.add("connect " + sampleRate); }
            @Override public void deviceSocketDisconnect(ConnectErr err) { connection.add("disconnect " + err.getCode()); }
        });
    }

    @After
    public void stop() throws Exception {
        helper.close();
        helper.finishSdk();
        cloud.stop();
    }

    /** Connects the demo recorder and waits for its ECG. */
    void connect() throws Exception {
        helper.connectBluetooth("00:11:22:33:44:55", 1);
        assertEquals("connect 200", next(connection));
    }

    String recordSeconds(int seconds) throws Exception {
        waitFor("ECG", 5000, DeviceConnector::isEcgReceiving);
        helper.startRecord(EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_MANUAL);
        String start = next(events);
        assertTrue(start, start.startsWith("start "));
        waitFor("record time", seconds * 1000 + 3000, () -> calls("recordTime") >= seconds);
        assertTrue(helper.stopRecord());
        return start.substring(6);
    }

}
