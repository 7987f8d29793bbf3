/*
 * Tests for sending ECG files for a report, querying the report and replying to it. A fresh
 * OsdkCloud server and SDK setup come before each test, and finishSdk and a server stop follow it.
 * The three callbacks turn each result into a string on one event list: status code, report id and
 * reply fields, or the error code. The first test follows one report's status codes through send,
 * query, reply and resend. The second triggers each refusal code of sendEcg, queryEcg and replyEcg
 * in turn.
 */
package com.calnenex.osdk;

import static com.calnenex.osdk.Osdk.events;
import static com.calnenex.osdk.Osdk.helper;
import static com.calnenex.osdk.Osdk.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calnenex.osdk.beans.QueryErr;
import com.calnenex.osdk.beans.ReplyErr;
import com.calnenex.osdk.beans.Report;
import com.calnenex.osdk.beans.SendErr;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import cloud.OsdkCloud;

/**
 * sendEcg, queryEcg and replyEcg through EcgOpenApiHelper against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    /**
     * JUnit makes a new instance for each test, so the server handle and the event list start
     * fresh every time.
     */
    OsdkCloud cloud;
    final List<String> events = events();

    final EcgOpenApiCallback.SendCallback send = new EcgOpenApiCallback.SendCallback() {
        @Override public void sendOk(Report report) { events.add("sendOk " + report.getReportStatus() + " " + report.getReportId()); }
        @Override public void sendFailed(SendErr err) { events.add("sendFailed " + err.getCode()); }
    };
    final EcgOpenApiCallback.QueryCallback query = new EcgOpenApiCallback.QueryCallback() {
        @Override public void queryOk(Report report) {
            events.add("queryOk " + report.getReportStatus() + " " + report.getReportId() + " " + report.getReplyContent());
        }
        @Override public void queryFailed(QueryErr err) { events.add("queryFailed " + err.getCode() + " " + err.getMsg()); }
    };
    final EcgOpenApiCallback.ReplyCallback reply = new EcgOpenApiCallback.ReplyCallback() {
        @Override public void replyOk(Report report) {
            // The last word is true when the reply carries a non-empty reply time; the time itself
            // varies, so only its presence is compared.
            events.add("replyOk " + report.getReportStatus() + " " + report.getReplyContent() + " " + !report.getReplyTime().isEmpty());
        }
        @Override public void replyFailed(ReplyErr err) { events.add("replyFailed " + err.getCode()); }
    };

    @Before
    public void start() throws Exception {
        cloud = Osdk.startCloud();
        Osdk.init();
    }

    @After
    public void stop() throws Exception {
        // The SDK is finished before the server stops.
        helper.finishSdk();
        cloud.stop();
    }

    /** A .ecg file as the collect screen writes it: start time, sample rate, then one sample a line. */
    File ecgFile(String header, int samples) throws Exception {
        // The rule gives each call a new file under a folder it deletes after the test.
        File file = folder.newFile();
        try (FileWriter w = new FileWriter(file)) {
            w.write(header);
            for (int i = 0; i < samples; i++) {
                // Each 200-sample period opens with 10 samples of 800 and then 190 of 0, which at
                // 200 Hz is a short pulse once a second.
                w.write((i % 200 < 10 ? 800 : 0) + "\n");
            }
        }
        return file;
    }

    void send(File file) {
        // Every argument is fixed; the second test blanks the fifth argument, "55", to get 50001.
        helper.sendEcg(file.getPath(), "H10000000001", false, "测试用户", "55", "1", "remark", send);
    }

    @Test
    public void aReportIsSentQueriedAndRepliedOnce() throws Exception {
        Osdk.signIn("zhou", "pw");
        // Start time and a rate of 200, then 2000 samples, which is 10 s.
        File file = ecgFile("1765600000000\n200\n", 200 * 10);
        send(file);
        String sent = next(events);
        // A first send gives status 50011 and a new id of R followed by digits.
        assertTrue(sent, sent.matches("sendOk 50011 R\\d+"));
        // The id is whatever follows the last space.
        String id = sent.substring(sent.lastIndexOf(' ') + 1);
        helper.queryEcg(id, query);
        // Nothing has been replied yet, so the reply content is empty and the string ends in a
        // space.
        assertEquals("queryOk 60003 " + id + " ", next(events));
        send(file);
        // Sending the same file again returns the same id with 50012.
        assertEquals("sendOk 50012 " + id, next(events));

        helper.replyEcg(id, "窦性心律", reply);
        assertEquals("replyOk 70005 窦性心律 true", next(events));
        helper.replyEcg(id, "again", reply);
        // A second reply is answered with 70006 and the first reply's content; "again" is not
        // stored.
        assertEquals("replyOk 70006 窦性心律 true", next(events));
        helper.queryEcg(id, query);
        // The query now shows 60004 and the stored reply.
        assertEquals("queryOk 60004 " + id + " 窦性心律", next(events));
        send(file);
        // After a reply, sending the file gives 50013 and the same id.
        assertEquals("sendOk 50013 " + id, next(events));

        // An id never issued is refused with its message.
        helper.queryEcg("R999", query);
        assertEquals("queryFailed 60002 报告不存在", next(events));
    }

    @Test
    public void sendEcgRefusesWhatItChecks() throws Exception {
        File file = ecgFile("1765600000000\n200\n", 200 * 10);
        send(file);
        // Before any login the send is refused with 10009.
        assertEquals("sendFailed 10009", next(events));
        Osdk.signIn("wu", "pw");
        // Same file as the first send, with the fifth argument empty, which gives 50001.
        helper.sendEcg(file.getPath(), "H10000000001", false, "测试用户", "", "1", "remark", send);
        assertEquals("sendFailed 50001", next(events));
        // A path that was never created gives 50002.
        send(new File(folder.getRoot(), "none.ecg"));
        assertEquals("sendFailed 50002", next(events));
        // A start time that is not a number gives 50005.
        send(ecgFile("start\n200\n", 10));
        assertEquals("sendFailed 50005", next(events));
        // 200 * 62 samples is 62 s at 200 Hz, which gives 50006 where the 10 s file was accepted.
        send(ecgFile("1765600000000\n200\n", 200 * 62));
        assertEquals("sendFailed 50006", next(events));
        // An empty report id is refused with its own message.
        helper.queryEcg("", query);
        assertEquals("queryFailed 60001 报告ID为空", next(events));
        helper.replyEcg("R1", "", reply);
        // An empty reply is refused with 70002; the id R1 was never issued here.
        assertEquals("replyFailed 70002", next(events));
    }
}
