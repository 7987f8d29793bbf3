/*
 * Tests for starting and running a record, using events, connection, connect, recordSeconds and
 * calls inherited from DemoRecording. The first test walks startRecord through its refusals in
 * order (no login, then no device, then no ECG yet). It then records for three seconds and checks
 * the end and statistics events and that the data callbacks fired. The second test checks that a
 * running record blocks another. The third writes an 11-minute data file directly and checks what
 * TrendAnalyzer averages from it, without any device.
 */
package com.calnenex.osdk;

import static com.calnenex.osdk.Osdk.helper;
import static com.calnenex.osdk.Osdk.next;
import static com.calnenex.osdk.Osdk.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calnenex.file.EcgFile;
import com.calnenex.osdk.analysis.TrendAnalyzer;
import com.calnenex.osdk.beans.Record;
import com.calnenex.osdk.beans.RecordItem;
import com.calnenex.osdk.connection.DeviceConnector;
import com.dallatec.data.TypeInfo;
import com.dallatec.data.block.EcgAnalysisItem;
import com.dallatec.data.packet.ConfigPacketWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Records from the demo recorder through EcgOpenApiHelper; the finished record is analysed.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest extends DemoRecording {
    @Test
    public void startRecordRefusesUntilReadyThenRecordsAndReportsStatistics() throws Exception {
        helper.startRecord(EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_MANUAL);
        // Refusals come as "failed <code> <msg>"; the first check is the login, before any device
        // is connected.
        assertEquals("failed 10009 用户未登录", next(events));
        Osdk.signIn("wang", "pw");
        helper.startRecord(EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_MANUAL);
        assertEquals("failed 20003 没有设备连接", next(events));
        connect();
        // The display shows no ECG in the connection's first second.
        helper.startRecord(EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_MANUAL);
        assertEquals("failed 20004 还没有收到心电数据", next(events));

        // Returns the record id, which both the end event and the statistics event that follows it
        // carry.
        String id = recordSeconds(3);
        assertEquals("end " + id, next(events));
        // The demo recorder plays 72 beats a minute, all in the normal band and of even rhythm.
        String statistics = next(events);
        // The heart rate is allowed from 70 to 74 around the 72 played, and the record id must
        // match the end event's.
        assertTrue(statistics, statistics.matches("statistics " + id + " 7[0-4] \\[100, 0, 0] \\[100, 0, 0] 1"));
        // Three seconds at 200 Hz gives at least 600 ECG callbacks.
        assertTrue(calls("ecg") >= 3 * 200);
        for (String name : new String[]{"heartRate", "RR", "battery", "leadOff false", "accelerate", "vector"}) {
            assertTrue(name, calls(name) > 0);
        }
    }

    @Test
    public void startRecordRefusesASecondRecord() throws Exception {
        Osdk.signIn("zhao", "pw");
        connect();
        // Waiting until ECG arrives keeps startRecord from being refused with 20004 as in the
        // first test.
        waitFor("ECG", 5000, DeviceConnector::isEcgReceiving);
        helper.startRecord(EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_MANUAL);
        // Only the prefix is checked, since the start event also carries the new record's id.
        assertTrue(next(events).startsWith("start "));
        helper.startRecord(EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_MANUAL);
        assertEquals("failed 20005 已有记录在运行", next(events));
        helper.close();
        // Disconnect events come on the separate connection list.
        assertEquals("disconnect 80001", next(connection));
    }

    @Test
    public void aLongRecordIsAnalysedPastAMinuteWithoutBeats() throws Exception {
        // 11 minutes at 200 Hz: a beat a second, none in the sixth minute, then two a second.
        Record record = new Record();
        // Also names the data directory under the cache dir that TrendAnalyzer reads.
        record.createRecordTime = "20240301100000";
        // 660 seconds, the 11 minutes of beats written below.
        record.duration = "660";
        RecordItem item = new RecordItem();
        item.fileName = "10-00-00";
        record.recordItems = new ArrayList<RecordItem>();
        record.recordItems.add(item);
        File dir = new File(EcgOpenApi.getCacheDir(), record.createRecordTime);
        assertTrue(dir.mkdirs());
        TypeInfo ecg = new TypeInfo();
        ecg.sampleRate = 2;
        LinkedList<TypeInfo> types = new LinkedList<TypeInfo>();
        types.add(ecg);
        EcgFile file = new EcgFile();
        file.create(0, dir.getPath(), item.fileName, "B09", "B09150600001".getBytes(), types, "");
        ConfigPacketWriter analysis = new ConfigPacketWriter();
        for (int s = 0; s < 660; s++) {
            // Seconds 0 to 299 get one beat, 300 to 359 none, 360 to 659 two.
            int beats = s < 300 ? 1 : s < 360 ? 0 : 2;
            for (int b = 0; b < beats; b++) {
                EcgAnalysisItem beat = new EcgAnalysisItem();
                // Indexes count samples at 200 Hz, so a second's two beats sit half a second
                // apart, e.g. second 360 gives 72000 and 72100.
                beat.index = s * 200 + b * 100;
                beat.beatType = 1;
                // 1000 ms for one beat a second, 500 for two; the loop body never runs when beats
                // is 0, so this never divides by zero.
                beat.rrInterval = 1000 / beats;
                analysis.append(beat);
            }
            // Seconds without beats get no analysis block, but the segment is still marked below,
            // so the empty minute keeps its 60 segments.
            if (beats > 0) file.writeBlock(analysis.getType(), analysis.flush());
            file.markSegment();
        }
        file.close();
        // Beats a minute (plus one): 61 for five minutes, 1, then 121 for five.
        assertEquals((5 * 61 + 1 + 5 * 121) / 11, new TrendAnalyzer(record, EcgOpenApi.getCacheDir() + "/").averageHeartRate());
    }
}
