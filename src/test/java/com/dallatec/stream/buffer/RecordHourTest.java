/*
 * Tests how recording moves to a new file pair each hour and how the record task ends a record.
 * EcgProcessor takes samples one at a time into a ring of frames; frames marked as a file start
 * carry the RecordInfo, and RecordTask reads the same ring. The writer test calls
 * RecordFileWriter.open directly. The task tests call readNext or stop themselves and watch a
 * RecordListener for starts, ends and errors.
 */
package com.dallatec.stream.buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dallatec.data.RecordInfo;
import com.dallatec.stream.SampleConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Past an hour a record goes on in a new file pair: the source marks a new file after 3600 s of
 * samples, and the file writer then closes the pair and opens the next hour's.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordHourTest {
    /**
     * Each test gets a fresh folder to use as the record directory, removed afterwards.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theSourceMarksANewFileForTheSameRecordAfterAnHour() {
        EcgProcessor source = new EcgProcessor();
        source.startRecord(3, folder.getRoot().getPath());
        int rate = SampleConfig.getInstance().getSampleRate();
        // One sample more than 3601 s of samples; at a rate of 250 that is 900,251 samples, and
        // the expected mark is 900,250.
        for (int i = 0; i < rate * 3601 + 1; i++) {
            source.onSamples(new short[] {0});
        }
        PacketSource buffer = source.getBuffer();
        BufferFrame frame = new BufferFrame();
        List<Long> marks = new ArrayList<Long>();
        Object record = null;
        // Scans every frame the ring still holds, keeping the packageNum and data of those marked
        // as file starts.
        for (int i = 0; i < buffer.size(); i++) {
            buffer.read(i, frame);
            if (frame.isFileStart()) {
                marks.add(frame.packageNum);
                record = frame.data;
            }
        }
        // The first mark has been overwritten in the ring; the second follows second 3601.
        assertEquals(1, marks.size());
        // The surviving mark sits at sample rate * 3601, and its data is the same record, id 3.
        assertEquals(rate * 3601L, (long) marks.get(0));
        assertEquals(3, ((RecordInfo) record).id);
    }

    @Test
    public void theFileWriterRollsToTheNextHoursPairOfTheSameRecord() throws Exception {
        final List<PackageInfo> created = new ArrayList<PackageInfo>();
        final List<FileInfo> closed = new ArrayList<FileInfo>();
        RecordFileWriter writer = new RecordFileWriter();
        // The listener is set as a field; only file creations and closes are recorded.
        writer.listener = new RecordListener() {
            @Override public void onRecordStart(com.dallatec.record.RecordInfo record) { }
            @Override public void onFileCreated(FileInfo info) { created.add((PackageInfo) info); }
            @Override public void onFileClosed(FileInfo info) { closed.add(info); }
            @Override public void onRecordEnd(com.dallatec.record.RecordInfo record) { }
            @Override public void onRecordError(Exception e) { }
        };
        RecordInfo record = new RecordInfo(5, folder.getRoot().getPath());
        writer.open(record);
        // Opening a second RecordInfo while record 5 is current does not switch records: the first
        // pair is closed and the next hour's pair is created for record 5, still in record 5's
        // folder.
        writer.open(new RecordInfo(6, "elsewhere"));

        assertEquals(2, created.size());
        assertEquals(1, closed.size());
        assertEquals(created.get(0).name, closed.get(0).name);
        assertSame(record, writer.currentRecord);
        assertEquals(5, created.get(1).recordId);
        assertEquals(3600 * 1000L, created.get(1).time - created.get(0).time);
        String first = created.get(0).name.substring(0, 2);
        String second = created.get(1).name.substring(0, 2);
        // Names begin with a two-digit hour, so 23 is followed by 00, hence the mod 24.
        assertEquals((Integer.parseInt(first) + 1) % 24, Integer.parseInt(second));
        for (String path : created.get(1).files) {
            assertTrue(path, new File(path).getParent().equals(folder.getRoot().getPath()));
        }
    }

    /** A record stopped between the task's once-a-second reads keeps the seconds still queued. */
    @Test
    public void aStoppedRecordKeepsTheSecondsStillQueued() {
        EcgProcessor source = new EcgProcessor();
        RecordTask task = new RecordTask();
        task.setSource(source.getBuffer());
        final List<com.dallatec.record.RecordInfo> ended = new ArrayList<com.dallatec.record.RecordInfo>();
        task.setListener(new RecordListener() {
            @Override public void onRecordStart(com.dallatec.record.RecordInfo record) { }
            @Override public void onFileCreated(FileInfo info) { }
            @Override public void onFileClosed(FileInfo info) { }
            @Override public void onRecordEnd(com.dallatec.record.RecordInfo record) { ended.add(record); }
            @Override public void onRecordError(Exception e) { }
        });
        task.start();
        source.startRecord(7, folder.getRoot().getPath());
        // Three and a half seconds of samples, for example 700 at 200 Hz; integer division drops a
        // half sample when the rate is odd.
        for (int i = 0; i < SampleConfig.getInstance().getSampleRate() * 7 / 2; i++) {
            source.onSamples(new short[] {0});
        }
        task.stop();
        // Although stop comes 3.5 s in, three whole blocks are counted, so seconds queued since
        // the task's last read are not lost; the half second is not counted.
        assertEquals(3, ((RecordInfo) ended.get(0)).blockCount);
    }

    /** A record whose file fails to close ends with an error, and the next record starts afresh. */
    @Test
    public void aFileThatFailsToCloseEndsTheRecordWithAnError() throws Exception {
        EcgProcessor source = new EcgProcessor();
        RecordTask task = new RecordTask();
        task.setSource(source.getBuffer());
        final List<Object> events = new ArrayList<Object>();
        task.setListener(new RecordListener() {
            @Override public void onRecordStart(com.dallatec.record.RecordInfo record) { events.add(record.recordId); }
            @Override public void onFileCreated(FileInfo info) { }
            @Override public void onFileClosed(FileInfo info) { }
            @Override public void onRecordEnd(com.dallatec.record.RecordInfo record) { events.add("end"); }
            @Override public void onRecordError(Exception e) { events.add("error"); }
        });
        // A folder of its own, so that it can be emptied and deleted.
        File dir = folder.newFolder();
        for (long id = 8; id <= 9; id++) {
            source.startRecord(id, dir.getPath());
            for (int i = 0; i < SampleConfig.getInstance().getSampleRate(); i++) {
                source.onSamples(new short[] {0});
            }
            // One readNext for each record, after a second of samples.
            task.readNext();
            if (id == 8) {
                // The record's folder is gone, so its files cannot be closed.
                for (File f : dir.listFiles()) f.delete();
                dir.delete();
                task.stop();
            }
        }
        // Record 8 starts and ends with an error and no end event; record 9 then starts, and it
        // gets no end because the task is not stopped again.
        assertEquals(java.util.Arrays.<Object>asList(8L, "error", 9L), events);
    }
}
