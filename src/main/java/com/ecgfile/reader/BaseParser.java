package com.ecgfile.reader;

import com.calnenex.file.EcgFile;
import com.ecgfile.reader.packet.DataPacket;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Reads a .MED file that EcgFile wrote, one-second segments at a time: analysis packets go to
 * onPacket, ECG samples to onSamples. A file that was not closed must be repaired (MedFile.repair)
 * before it can be read.
 */
public abstract class BaseParser {

    /** The first type of the file's type list (the ECG one) and its rate code. */
    public static final class Config {
        public final int type;
        public final int rateCode;

        Config(int type, int rateCode) {
            this.type = type;
            this.rateCode = rateCode;
        }
    }

    public static final class Header {
        private final Config config;
        public final int segments;
        public final int bodyStart;

        Header(Config config, int segments, int bodyStart) {
            this.config = config;
            this.segments = segments;
            this.bodyStart = bodyStart;
        }

        public final Config getConfig() {
            return config;
        }
    }

    public static final class Info {
        private final Header header;

        Info(Header header) {
            this.header = header;
        }

        public final Header getHeader() {
            return header;
        }

        /** Seconds, one per segment. */
        public final short getDuration() {
            // Above 32767 segments, the cast wraps to a negative value.
            return (short) header.segments;
        }
    }

    private Info info;
    private ByteBuffer body;
    /** Where each segment starts. */
    private final ArrayList<Integer> segmentStarts = new ArrayList<Integer>();

    public abstract void onPacket(DataPacket packet);

    /**
     * The ECG samples of one block, channels in turn.
     */
    protected void onSamples(short[] samples) {
    }

    /**
     * The header of a file's bytes; the segment count is -1 for a file that was not closed.
     */
    public static Header readHeader(byte[] bytes) throws IOException {
        // Layout, big-endian: 4 magic bytes (only three are checked), the segment count, a long, a
        // UTF string, 12 bytes, a type count, 7 bytes per type, and a UTF string.
        ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
        DataInputStream in = new DataInputStream(bin);
        byte[] magic = new byte[4];
        in.readFully(magic);
        if (magic[0] != 'M' || magic[1] != 'E' || magic[2] != 'D') {
            throw new IOException("not a MED file");
        }
        int segments = in.readInt();
        in.readLong();
        in.readUTF();
        in.readFully(new byte[12]);
        int count = in.readUnsignedByte();
        Config config = null;
        for (int i = 0; i < count; i++) {
            byte[] type = new byte[7];
            in.readFully(type);
            if (config == null) {
                // Only the first entry is kept, using bytes 0 and 5. A count of 0 leaves config
                // null.
                config = new Config(type[0], type[5]);
            }
        }
        in.readUTF();
        // The body starts at the first byte the header did not consume.
        return new Header(config, segments, bytes.length - bin.available());
    }

    public final void loadFile(String path) throws IOException {
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        Header header = readHeader(bytes);
        if (header.segments < 0) {
            throw new IOException("not closed: " + path);
        }
        // ByteBuffer is big-endian by default, the same as the DataInputStream header.
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        segmentStarts.clear();
        int pos = header.bodyStart;
        try {
            // A block is a type byte, a 4-byte length and its payload. A lone SEGMENT byte with no
            // length closes one second. A block with length 1000 moves pos by 1005.
            while (segmentStarts.size() < header.segments) {
                segmentStarts.add(pos);
                while ((buf.get(pos) & 0xFF) != EcgFile.SEGMENT) {
                    pos += 5 + buf.getInt(pos + 1);
                }
                pos++;
            }
        } catch (IndexOutOfBoundsException e) {
            throw new IOException("cut short: " + path);
        }
        // body and info are set only once every segment has been found.
        this.body = buf;
        this.info = new Info(header);
    }

    public final Info getInfo() {
        return info;
    }

    /**
     * Reads count seconds from second start on; seconds past the end are skipped.
     */
    public final void readSegment(short start, short count) {
        // The sum is done in int, so 30000 + 30000 does not wrap as a short would.
        int end = Math.min(start + count, segmentStarts.size());
        for (int s = start; s < end; s++) {
            int pos = segmentStarts.get(s);
            int type;
            while ((type = body.get(pos) & 0xFF) != EcgFile.SEGMENT) {
                int length = body.getInt(pos + 1);
                readBlock(type, pos + 5, length);
                pos += 5 + length;
            }
        }
    }

    private void readBlock(int type, int pos, int length) {
        if (type == 0) {
            // Samples are big-endian 16-bit. An odd length leaves its last byte unread.
            short[] samples = new short[length / 2];
            for (int i = 0; i < samples.length; i++) {
                samples[i] = body.getShort(pos + i * 2);
            }
            onSamples(samples);
        } else if (type == 23) {
            // Tag byte and int per field; tag 1 is the index, 4 the RR interval, 14 the beat
            // type, 15 the arrhythmia type and 22 the last field of a packet.
            int[] values = new int[23];
            // values persists across the packets of one block, so a tag missing from a packet
            // keeps the value from the one before.
            for (int end = pos + length; pos < end; pos += 5) {
                int tag = body.get(pos);
                values[tag] = body.getInt(pos + 1);
                if (tag == 22) {
                    // Index, arrhythmia, beat type and RR go in DataPacket's constructor order.
                    // Block types other than 0 and 23 are skipped.
                    onPacket(new DataPacket(values[1], values[15], values[14], values[4]));
                }
            }
        }
    }
}
