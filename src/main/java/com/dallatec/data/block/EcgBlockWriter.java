package com.dallatec.data.block;

import com.dallatec.data.packet.PacketWriter;

import java.io.IOException;

/**
 * ECG block (type 0): the samples of each appended frame as 16-bit values, channels in turn.
 */
public final class EcgBlockWriter extends PacketWriter {
    /** The sample layout of TypeInfo.format; 0, 16-bit values, is the only one. */
    final int format;

    public EcgBlockWriter(int format) {
        this.format = format;
        packetType = 0;
    }

    public final void append(short[] samples) {
        synchronized (lock) {
            try {
                // Each sample adds two big-endian bytes, so a frame of 3 samples adds 6.
                for (short s : samples) {
                    out.writeShort(s);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
