package com.calnenex.file;

import com.dallatec.data.TypeInfo;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;

/**
 * Writes one hour of a record as a pair of .MED files: `<name>_main.MED` takes the signal blocks,
 * `<name>_trend.MED` the analysis blocks (types 23 and 25).
 * <p>
 * Both files start with the same header: "MED", version 1, the segment count as an int (-1 until
 * close() writes it), the start time as a long, the model (writeUTF), the 12-byte factory id, the
 * number of types and 7 bytes per type (type, waveform, offset, resolution, precision, sample rate
 * code, format), and the extra header (writeUTF). Blocks follow as a type byte, an int length and
 * the bytes; each second ends with the byte SEGMENT in both files.
 */
public final class EcgFile {
    public static final int SEGMENT = 0xFF;
    /** Where the segment count stands in the header. */
    public static final int COUNT_OFFSET = 4;

    private String dir;
    private String name;
    private long startTime;
    private DataOutputStream data;
    private DataOutputStream index;
    private int segments = 0;

    public EcgFile() {
    }

    public final synchronized void create(long startTime, String dir, String name, String model,
                                          byte[] factoryId, LinkedList<TypeInfo> types, String extra) throws IOException {
        this.startTime = startTime;
        this.dir = dir;
        this.name = name;
        this.data = open(getDataPath(), model, factoryId, types, extra);
        this.index = open(getIndexPath(), model, factoryId, types, extra);
    }

    private DataOutputStream open(String path, String model, byte[] factoryId, LinkedList<TypeInfo> types,
                                  String extra) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
        out.writeBytes("MED");
        out.writeByte(1);
        // Placeholder at offset 4 (3 bytes "MED" plus 1 version byte), overwritten by close().
        out.writeInt(-1);
        out.writeLong(startTime);
        out.writeUTF(model == null ? "" : model);
        // FactoryId needs at least 12 bytes or write throws IndexOutOfBoundsException; only the
        // first 12 are written.
        out.write(factoryId, 0, 12);
        // The type count is a single byte, so only its low 8 bits are kept.
        out.writeByte(types.size());
        for (TypeInfo t : types) {
            out.write(new byte[]{t.type, t.waveform, t.offset, t.resolution, t.precision, t.sampleRate, t.format});
        }
        out.writeUTF(extra == null ? "" : extra);
        return out;
    }

    public final synchronized void writeBlock(int type, byte[] block) throws IOException {
        // Types 23 and 25 go to the trend file; every other type goes to the main file.
        DataOutputStream out = (type == 23 || type == 25) ? index : data;
        out.writeByte(type);
        // The length prefix lets a reader skip a block; a 5-byte block takes 1 + 4 + 5 = 10 bytes.
        out.writeInt(block.length);
        out.write(block);
    }

    /**
     * Ends the current second in both files.
     */
    public final synchronized void markSegment() throws IOException {
        // Both files get the marker, so their seconds stay aligned; segments counts them.
        data.writeByte(SEGMENT);
        index.writeByte(SEGMENT);
        segments++;
    }

    /**
     * Pushes what is written so far to the files, which stay open.
     */
    public final synchronized void flush() {
        try {
            data.flush();
            index.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bytes written to both files.
     */
    public final synchronized long size() {
        // Includes bytes still in the buffers, since DataOutputStream counts on write, not on
        // flush.
        return (long) data.size() + index.size();
    }

    /**
     * Closes both files and writes their segment count, which marks them complete.
     */
    public final synchronized void close() throws IOException {
        // The streams close first, so buffered bytes reach the files before the count is patched.
        data.close();
        index.close();
        for (String path : new String[]{getDataPath(), getIndexPath()}) {
            // If a close above throws, the count stays -1 and the files read as incomplete.
            RandomAccessFile f = new RandomAccessFile(path, "rw");
            try {
                f.seek(COUNT_OFFSET);
                f.writeInt(segments);
            } finally {
                f.close();
            }
        }
    }

    public final String getFileName() {
        return name;
    }

    public final long getStartTime() {
        return startTime;
    }

    public final String getDataPath() {
        return new File(dir, name + "_main.MED").getPath();
    }

    public final String getIndexPath() {
        return new File(dir, name + "_trend.MED").getPath();
    }
}
