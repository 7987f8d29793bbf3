/*
 * Writes temperature readings as packet type 21, one 16-bit value per append.
 */
package com.dallatec.data.block;

import com.dallatec.data.packet.PacketWriter;

import java.io.IOException;

/**
 * Temperature block (type 21): each reading as a 16-bit value.
 */
public final class TemperatureBlockWriter extends PacketWriter {

    public TemperatureBlockWriter() {
        packetType = 21;
    }

    public final void append(short value) {
        // Appends under lock; on a write failure the error is printed and the reading is dropped.
        synchronized (lock) {
            try {
                out.writeShort(value);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
