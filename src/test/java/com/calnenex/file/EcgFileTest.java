/*
 * Writes ECG record files through EcgFile and reads them back with a BaseParser subclass. The
 * checks cover samples, analysis packets, file paths and sizes, and MedFile.repair on a closed
 * file, a torn file and a missing one. write() lays down one segment per second: ECG and
 * temperature blocks go to the data file, and analysis packets go to the index file. Reader loads
 * a path and reads every second of it inside its constructor. Another test checks that DataSource
 * equality and hashing ignore letter case. All files live in a TemporaryFolder that is removed
 * after each test.
 */
package com.calnenex.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dallatec.data.TypeInfo;
import com.dallatec.data.block.EcgAnalysisItem;
import com.dallatec.data.block.EcgBlockWriter;
import com.dallatec.data.block.TemperatureBlockWriter;
import com.dallatec.data.packet.ConfigPacketWriter;
import com.dallatec.file.MedFile;
import com.ecgfile.reader.BaseParser;
import com.ecgfile.reader.packet.DataPacket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class EcgFileTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** Reads every second of a file back: its ECG samples and its packets as {time, type, flag, value}. */
    static class Reader extends BaseParser {
        /**
         * Both lists are filled by the parser callbacks during the constructor, so they are
         * complete once a Reader exists.
         */
        final List<Short> samples = new ArrayList<Short>();
        final List<int[]> packets = new ArrayList<int[]>();

        Reader(String path) throws IOException {
            loadFile(path);
            // Reading from segment 0 up to the duration stored in the header covers every second.
            // The repair test expects this constructor to throw IOException for a file that was
            // never closed.
            readSegment((short) 0, getInfo().getDuration());
        }

        @Override
        public void onPacket(DataPacket p) {
            packets.add(new int[]{p.time, p.arrhythmiaType, p.beatType, p.value});
        }

        @Override
        protected void onSamples(short[] s) {
            for (short v : s) samples.add(v);
        }
    }

    /** Writes the given seconds at 500 Hz as RecordTask does: samples + 2048, a temperature and a beat each second. */
    private EcgFile write(String name, int seconds) throws IOException {
        // sampleRate holds the code 4, not a rate in hertz. The header gives it back as rateCode.
        TypeInfo ecg = new TypeInfo();
        ecg.resolution = 12;
        ecg.precision = 3;
        ecg.sampleRate = 4;
        LinkedList<TypeInfo> types = new LinkedList<TypeInfo>();
        types.add(ecg);
        EcgFile file = new EcgFile();
        // The directory is passed with a trailing slash. The test expects the data file at
        // dir/name_main.MED.
        file.create(System.currentTimeMillis(), dir.getRoot() + "/", name, "A04", "A07130601001".getBytes(), types, "");
        EcgBlockWriter ecgWriter = new EcgBlockWriter(ecg.format);
        TemperatureBlockWriter temperature = new TemperatureBlockWriter();
        ConfigPacketWriter analysis = new ConfigPacketWriter();
        // Each second runs in a fixed order: its analysis packet, then 500 samples as one ECG
        // block, then one temperature value, and finally markSegment. The duration read back
        // equals the number of markSegment calls.
        for (int s = 0; s < seconds; s++) {
            EcgAnalysisItem item = new EcgAnalysisItem();
            // The beat sits 120 samples into its second. For s = 2 that gives index 1120,
            // arrhythmia type 2 and RR 802, which the read test expects as {1120, 2, 1, 802}.
            item.index = s * 500 + 120;
            item.arrhythmiaType = s;
            item.beatType = 1;
            item.rrInterval = 800 + s;
            analysis.append(item);
            file.writeBlock(analysis.getType(), analysis.flush());
            for (int i = 0; i < 500; i++) {
                // The offset of 2048 moves sample()'s range of -1000..999 to 1048..3047, which
                // fits the 12-bit resolution of 0..4095.
                ecgWriter.append(new short[]{(short) (sample(s * 500 + i) + 2048)});
            }
            temperature.append((short) 365);
            file.writeBlock(ecgWriter.getType(), ecgWriter.flush());
            file.writeBlock(temperature.getType(), temperature.flush());
            file.markSegment();
        }
        return file;
    }

    /**
     * For i >= 0, (i * 37) % 2000 lies in 0..1999, so the result lies in -1000..999. For example,
     * i = 999 gives 36963 % 2000 = 963, and 963 - 1000 = -37.
     */
    private static int sample(int i) {
        return (i * 37) % 2000 - 1000;
    }

    @Test
    public void readsBackWhatWasRecorded() throws IOException {
        // A random suffix keeps each file name unique.
        String name = "10-00-00-" + UUID.randomUUID();
        EcgFile file = write(name, 3);
        file.close();
        assertEquals(new File(dir.getRoot(), name + "_main.MED").getPath(), file.getDataPath());
        // After close, size() is the sum of the lengths of the data file and the index file.
        assertEquals(new File(file.getDataPath()).length() + new File(file.getIndexPath()).length(), file.size());

        Reader main = new Reader(file.getDataPath());
        assertEquals(3, main.getInfo().getDuration());
        assertEquals(4, main.getInfo().getHeader().getConfig().rateCode);
        // Three seconds of 500 samples each give 1500 samples. The data file holds no packets, and
        // the index file holds no samples.
        assertEquals(1500, main.samples.size());
        for (int i = 0; i < 1500; i++) {
            assertEquals(sample(i) + 2048, (int) main.samples.get(i));
        }
        assertTrue(main.packets.isEmpty());

        Reader trend = new Reader(file.getIndexPath());
        assertEquals(3, trend.getInfo().getDuration());
        assertEquals(3, trend.packets.size());
        assertArrayEquals(new int[]{1120, 2, 1, 802}, trend.packets.get(2));
        assertTrue(trend.samples.isEmpty());

        // A closed file is left as it is.
        long length = new File(file.getDataPath()).length();
        MedFile.repair(file.getDataPath());
        assertEquals(length, new File(file.getDataPath()).length());
    }

    /** A record file named in another letter case is the same source, in a set as in equals. */
    @Test
    public void aSourceNamedInAnotherCaseIsTheSame() {
        // A HashSet lookup also needs equal hash codes, so this covers hashCode as well as equals.
        java.util.Set<com.dallatec.data.DataSource> sources = new java.util.HashSet<com.dallatec.data.DataSource>();
        sources.add(new com.dallatec.data.DataSource("10-00-00_main.MED"));
        assertTrue(sources.contains(new com.dallatec.data.DataSource("10-00-00_MAIN.med")));
    }

    @Test
    public void repairMakesAFileCutShortReadable() throws IOException {
        // Two whole seconds are written and marked. The third second gets only a four-sample ECG
        // block and no markSegment, and flush puts it on disk before 3 bytes are cut from the end
        // of the data file.
        EcgFile file = write("11-00-00-" + UUID.randomUUID(), 2);
        // A crash: the third second is torn in the middle of its ECG block and the files are never closed.
        EcgBlockWriter ecgWriter = new EcgBlockWriter(0);
        ecgWriter.append(new short[]{1, 2, 3, 4});
        file.writeBlock(ecgWriter.getType(), ecgWriter.flush());
        file.flush();
        RandomAccessFile main = new RandomAccessFile(file.getDataPath(), "rw");
        main.setLength(main.length() - 3);
        main.close();
        try {
            // Before repair, the constructor must throw IOException.
            new Reader(file.getDataPath());
            fail("a file that was not closed was read");
        } catch (IOException expected) {
        }

        // After repair, the data file falls back to its two marked seconds: 2 * 500 = 1000
        // samples, the last being sample(999) + 2048. The index keeps its two packets, because the
        // third second wrote none.
        MedFile.repair(file.getDataPath());
        MedFile.repair(file.getIndexPath());
        Reader reader = new Reader(file.getDataPath());
        assertEquals(2, reader.getInfo().getDuration());
        assertEquals(1000, reader.samples.size());
        assertEquals(sample(999) + 2048, (int) reader.samples.get(999));
        assertEquals(2, new Reader(file.getIndexPath()).packets.size());

        // Replacing _main with _other names a file that does not exist. repair must throw
        // IOException for it and must not create it.
        String missing = file.getDataPath().replace("_main", "_other");
        try {
            MedFile.repair(missing);
            fail("a missing file was repaired");
        } catch (IOException expected) {
        }
        assertFalse(new File(missing).exists());
    }
}
