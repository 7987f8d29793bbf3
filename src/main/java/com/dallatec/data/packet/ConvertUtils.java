package com.dallatec.data.packet;

public final class ConvertUtils {

    /**
     * The low 32 bits of value as two shorts, high word first.
     */
    public static short[] splitToShorts(long value) {
        // Example: 0x12345678 gives 0x1234, 0x5678; bits above 31 are dropped.
        return new short[]{(short) (value >> 16), (short) value};
    }
}
