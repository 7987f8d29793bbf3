package com.dallatec.data.packet;

import com.dallatec.data.block.EcgAnalysisItem;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Collects the bytes of one record file block of type packetType; flush() hands them over and
 * starts the next block.
 */
public abstract class PacketWriter {
    protected int packetType;
    /**
     * Subclasses write to out only under this lock, so flush() never splits an append.
     */
    protected final Object lock = new Object();
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    protected final DataOutputStream out = new DataOutputStream(bytes);

    public final int getType() {
        return packetType;
    }

    /**
     * Returns null when nothing was written since the last flush.
     */
    public final byte[] flush() {
        synchronized (lock) {
            // Null rather than an empty array, so callers can skip an empty block.
            if (bytes.size() == 0) return null;
            byte[] block = bytes.toByteArray();
            // The next block starts empty.
            bytes.reset();
            return block;
        }
    }

    /**
     * Writes one analysis packet: each field as a tag byte (1 to 22, in field order) and an int.
     */
    public final void append(EcgAnalysisItem item) {
        // The values are taken before the lock. Their order must stay that of tags 1 to 22.
        int[] values = {item.index, item.time, item.heartRate, item.rrInterval, item.prInterval,
                item.qrsDuration, item.qtInterval, item.qtcInterval, item.pAxis, item.qrsAxis,
                item.tAxis, item.stLevel, item.rhythmType, item.beatType, item.arrhythmiaType,
                item.hrvSdnn, item.hrvRmssd, item.noiseLevel, item.signalQuality, item.leadOff,
                item.pvcCount, item.apcCount};
        synchronized (lock) {
            try {
                for (int i = 0; i < values.length; i++) {
                    // Each packet is 22 × 5 = 110 bytes: a tag byte, then a big-endian int.
                    out.writeByte(i + 1);
                    out.writeInt(values[i]);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
