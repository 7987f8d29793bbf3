/*
 * Tests the background upload of finished records and the recovery run when the SDK starts again.
 * A broadcast receiver turns each RecordUploadComplete intent into "fileUniqueId serverFileId" on
 * a list. After a 6 s recording the single stored record must match the first broadcast and have
 * status 41. The test then rewrites the store with records in states 11, 12 and 43 and restarts
 * the SDK. It expects two more uploads and a store of two records, both at 41.
 */
package com.calnenex.osdk;

import static com.calnenex.osdk.Osdk.helper;
import static com.calnenex.osdk.Osdk.next;
import static com.calnenex.osdk.Osdk.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.calnenex.osdk.beans.Record;
import com.calnenex.osdk.db.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/**
 * A finished record goes up to the cloud stand-in in the background; the next start repairs, uploads or
 * deletes what was left.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest extends DemoRecording {
    @Test
    public void aFinishedRecordIsUploadedAndTheNextStartRecoversACrashedOne() throws Exception {
        List<String> uploads = Osdk.events();
        // Registered on the application context, so broadcasts sent there reach it.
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
        // The store holds only this record at this point.
        Record record = RecordStore.getInstance().getRecords().get(0);
        assertEquals(record.fileUniqueId + " " + record.serverFileId, uploaded);
        // 41 is the status an uploaded record holds.
        assertEquals(41, record.dataFileStatus);
        helper.close();

        // A record cut off while recording (11), one not uploaded (12) and a dropped one (43).
        record.dataFileStatus = 11;
        record.fileUniqueId = "crashed";
        // With the duration zeroed and the status set to 11, the checks after the restart show the
        // duration and heart rate worked out again from the files.
        record.duration = "0";
        RecordStore.getInstance().updateRecord(record);
        // copy is called after updateRecord, so it reads the createRecordTime of the record now in
        // the store.
        Record waiting = copy(record, "waiting", 12);
        Record dropped = copy(record, "dropped", 43);
        // An empty directory for the status-43 record, which copy leaves without files; it must be
        // gone after the restart.
        File droppedDir = new File(EcgOpenApi.getCacheDir(), dropped.createRecordTime);
        assertTrue(droppedDir.mkdirs());

        // finishSdk then init is the start that triggers the repair, upload and delete.
        helper.finishSdk();
        Osdk.init();
        // The upload thread takes in records queued while it works at its next 30 s round.
        waitFor("uploads", 45000, () -> uploads.size() == 2);
        List<Record> records = RecordStore.getInstance().getRecords();
        // The dropped record leaves the store, leaving the repaired one and the waiting one.
        assertEquals(2, records.size());
        assertEquals(41, records.get(0).dataFileStatus);
        // At least the 6 s recorded.
        assertTrue(records.get(0).duration, Integer.parseInt(records.get(0).duration) >= 6);
        assertTrue(records.get(0).averageHeartRate, records.get(0).averageHeartRate.matches("7[0-4]"));
        // The waiting copy keeps its id and moves to 41.
        assertEquals(waiting.id, records.get(1).id);
        assertEquals(41, records.get(1).dataFileStatus);
        assertTrue(!droppedDir.exists());
    }

    /** A copy of the record, over another data directory with the same files, in the given state. */
    static Record copy(Record record, String fileUniqueId, int status) throws Exception {
        Record copy = new Record();
        copy.uid = record.uid;
        copy.deviceId = record.deviceId;
        // The time plus the status gives each copy its own directory, e.g. T + 12 for the waiting
        // one and T + 43 for the dropped one.
        copy.createRecordTime = String.valueOf(Long.parseLong(record.createRecordTime) + status);
        copy.fileUniqueId = fileUniqueId;
        copy.duration = "6";
        copy.size = record.size;
        copy.dataFileStatus = status;
        RecordStore.getInstance().insertRecord(copy);
        // Status 43 gets no files and no directory here.
        if (status != 43) {
            File from = new File(EcgOpenApi.getCacheDir(), record.createRecordTime);
            File to = new File(EcgOpenApi.getCacheDir(), copy.createRecordTime);
            assertTrue(to.mkdirs());
            // A flat copy of the record's files; Files.copy throws if a target name already
            // exists.
            for (File f : from.listFiles()) {
                java.nio.file.Files.copy(f.toPath(), new File(to, f.getName()).toPath());
            }
        }
        return copy;
    }
}
