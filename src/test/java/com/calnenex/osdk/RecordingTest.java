package com.calnenex.osdk;

import static com.calnenex.osdk.Osdk.helper;
import static com.calnenex.osdk.Osdk.next;
import static com.calnenex.osdk.Osdk.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.calnenex.osdk.beans.CollectErr;
import com.calnenex.osdk.beans.ConnectErr;
import com.calnenex.osdk.beans.Record;
import com.calnenex.osdk.connection.DeviceConnector;
import com.calnenex.osdk.db.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import cloud.OsdkCloud;

/**
 * Records from the demo recorder through EcgOpenApiHelper; the finished record is analysed and uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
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

    @Test
    public void startRecordRefusesUntilReadyThenRecordsAndReportsStatistics() throws Exception {
        helper.startRecord(EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_MANUAL);
        assertEquals("failed 10009 用户未登录", next(events));
        Osdk.signIn("wang", "pw");
        helper.startRecord(EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_MANUAL);
        assertEquals("failed 20003 没有设备连接", next(events));
        connect();
        // The display shows no ECG in the connection's first second.
        helper.startRecord(EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_MANUAL);
        assertEquals("failed 20004 还没有收到心电数据", next(events));

        String id = recordSeconds(3);
        assertEquals("end " + id, next(events));
        // The demo recorder plays 72 beats a minute, all in the normal band and of even rhythm.
        String statistics = next(events);
        assertTrue(statistics, statistics.matches("statistics " + id + " 7[0-4] \\[100, 0, 0] \\[100, 0, 0] 1"));
        assertTrue(calls("ecg") >= 3 * 200);
        for (String name : new String[]{"heartRate", "RR", "battery", "leadOff false", "accelerate", "vector"}) {
            assertTrue(name, calls(name) > 0);
        }
    }

    @Test
    public void startRecordRefusesASecondRecord() throws Exception {
        Osdk.signIn("zhao", "pw");
        connect();
        waitFor("ECG", 5000, DeviceConnector::isEcgReceiving);
        helper.startRecord(EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_MANUAL);
        assertTrue(next(events).startsWith("start "));
        helper.startRecord(EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_MANUAL);
        assertEquals("failed 20005 已有记录在运行", next(events));
        helper.close();
        assertEquals("disconnect 80001", next(connection));
    }

    @Test
    public void aFinishedRecordIsUploadedAndTheNextStartRecoversACrashedOne() throws Exception {
        List<String> uploads = Osdk.events();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                uploads.add(intent.getStringExtra("fileUniqueId") + " " + intent.getStringExtra("serverFileId"));
            }
        }, new IntentFilter("RecordUploadComplete"));
        Osdk.signIn("sun", "pw");
        connect();
        String id = recordSeconds(6);
        assertEquals("end " + id, next(events));
        assertTrue(next(events).startsWith("statistics " + id));
        String uploaded = next(uploads);
        Record record = RecordStore.getInstance().getRecords().get(0);
        assertEquals(record.fileUniqueId + " " + record.serverFileId, uploaded);
        assertEquals(41, record.dataFileStatus);
        helper.close();

        // A record cut off while recording (11), one not uploaded (12) and a dropped one (43).
        record.dataFileStatus = 11;
        record.fileUniqueId = "crashed";
        record.duration = "0";
        RecordStore.getInstance().updateRecord(record);
        Record waiting = copy(record, "waiting", 12);
        Record dropped = copy(record, "dropped", 43);
        File droppedDir = new File(EcgOpenApi.getCacheDir(), dropped.createRecordTime);
        assertTrue(droppedDir.mkdirs());

        helper.finishSdk();
        Osdk.init();
        // The upload thread takes in records queued while it works at its next 30 s round.
        waitFor("uploads", 45000, () -> uploads.size() == 2);
        List<Record> records = RecordStore.getInstance().getRecords();
        assertEquals(2, records.size());
        assertEquals(41, records.get(0).dataFileStatus);
        assertTrue(records.get(0).duration, Integer.parseInt(records.get(0).duration) >= 6);
        assertTrue(records.get(0).averageHeartRate, records.get(0).averageHeartRate.matches("7[0-4]"));
        assertEquals(waiting.id, records.get(1).id);
        assertEquals(41, records.get(1).dataFileStatus);
        assertTrue(!droppedDir.exists());
    }

    /** A copy of the record, over another data directory with the same files, in the given state. */
    static Record copy(Record record, String fileUniqueId, int status) throws Exception {
        Record copy = new Record();
        copy.uid = record.uid;
        copy.deviceId = record.deviceId;
        copy.createRecordTime = String.valueOf(Long.parseLong(record.createRecordTime) + status);
        copy.fileUniqueId = fileUniqueId;
        copy.duration = "6";
        copy.size = record.size;
        copy.dataFileStatus = status;
        RecordStore.getInstance().insertRecord(copy);
        if (status != 43) {
            File from = new File(EcgOpenApi.getCacheDir(), record.createRecordTime);
            File to = new File(EcgOpenApi.getCacheDir(), copy.createRecordTime);
            assertTrue(to.mkdirs());
            for (File f : from.listFiles()) {
                java.nio.file.Files.copy(f.toPath(), new File(to, f.getName()).toPath());
            }
        }
        return copy;
    }
}
