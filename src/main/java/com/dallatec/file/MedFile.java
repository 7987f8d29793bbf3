package com.dallatec.file;

import com.calnenex.file.EcgFile;
import com.ecgfile.reader.BaseParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * Mends a .MED file that was not closed, as after a crash.
 */
public final class MedFile {

    /**
     * Cuts the file after its last whole second and writes the count of its seconds into the
     * header, so that it reads as a closed file. A closed file is left as it is, and a missing one
     * is not made.
     */
    public static void repair(String path) throws IOException {
        if (!new File(path).isFile()) throw new FileNotFoundException(path);
        RandomAccessFile f = new RandomAccessFile(path, "rw");
        try {
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            BaseParser.Header header = BaseParser.readHeader(bytes);
            // A non-negative count means the file was closed, so it is left untouched.
            if (header.segments >= 0) return;
            ByteBuffer buf = ByteBuffer.wrap(bytes);
            int pos = header.bodyStart;
            int end = pos;
            int segments = 0;
            // The body is a run of one-byte segment marks and records of a tag byte, a big-endian
            // four-byte length and that many bytes.
            while (pos < bytes.length) {
                if ((bytes[pos] & 0xFF) == EcgFile.SEGMENT) {
                    pos++;
                    segments++;
                    end = pos;
                } else if (pos + 5 > bytes.length || pos + 5 + buf.getInt(pos + 1) > bytes.length) {
                    break;
                } else {
                    pos += 5 + buf.getInt(pos + 1);
                }
            }
            // Cuts after the last segment mark, so whole records behind it are dropped too.
            f.setLength(end);
            f.seek(EcgFile.COUNT_OFFSET);
            f.writeInt(segments);
        } finally {
            f.close();
        }
    }
}
