/*
 * Writes acceleration analysis results as packet type 25, five ints per append in argument order.
 */
package com.dallatec.data.block;

import com.dallatec.data.packet.PacketWriter;

import java.io.IOException;

/**
 * Acceleration analysis block (type 25): five ints per result.
 */
public final class AccelerateAnalysisBlockWriter extends PacketWriter {

    public AccelerateAnalysisBlockWriter() {
        packetType = 25;
    }

    public final void append(int a, int b, int c, int d, int e) {
        // Holding lock keeps another append under the same lock from interleaving with these five
        // ints. An IOException is printed, and the rest of that result is skipped.
        synchronized (lock) {
            try {
                out.writeInt(a);
                out.writeInt(b);
                out.writeInt(c);
                out.writeInt(d);
                out.writeInt(e);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
