package com.calnenex.osdk;

import static com.calnenex.osdk.Osdk.helper;
import static com.calnenex.osdk.Osdk.next;
import static com.calnenex.osdk.Osdk.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calnenex.osdk.connection.DeviceConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Records from the demo recorder through EcgOpenApiHelper; the finished record is analysed.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest extends DemoRecording {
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

}
