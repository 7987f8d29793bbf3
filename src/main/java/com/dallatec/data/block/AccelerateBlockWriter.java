package com.dallatec.data.block;

import com.dallatec.data.packet.PacketWriter;

import java.io.IOException;

/**
 * Acceleration block (type 22): x, y and z of each reading as 16-bit values.
 */
public final class AccelerateBlockWriter extends PacketWriter {

    public AccelerateBlockWriter() {
        packetType = 22;
    }

    public final void append(short x, short y, short z) {
        synchronized (lock) {
            try {
                // Each reading adds 6 big-endian bytes in x, y, z order.
                out.writeShort(x);
                out.writeShort(y);
                out.writeShort(z);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
