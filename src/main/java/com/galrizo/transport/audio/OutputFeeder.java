package com.galrizo.transport.audio;

/**
 * Encodes bytes written to the pipe as flags: ten sync pairs, then per byte a start pair, eight data
 * pairs LSB first and a stop pair (Manchester: 1 is false,true and 0 is true,false), idle pairs after.
 */
final class OutputFeeder implements BitSource {
    final AudioIo owner;
    /**
     * At most 4 bytes per fill. That needs 20 + 20 × 4 = 100 flags, and flags.length must be even
     * because put writes two slots.
     */
    private final byte[] bytes = new byte[4];

    OutputFeeder(AudioIo audioIo) {
        owner = audioIo;
    }

    public final boolean fill(boolean[] flags) {
        int count = owner.pipe.takeOutput(bytes);
        if (count == 0) {
            return false;
        }
        int i = 0;
        for (int n = 0; n < 10; n++) {
            i = put(flags, i, true);
        }
        for (int n = 0; n < count; n++) {
            i = put(flags, i, false);
            for (int bit = 0; bit < 8; bit++) {
                i = put(flags, i, ((bytes[n] >> bit) & 1) == 1);
            }
            i = put(flags, i, true);
        }
        while (i < flags.length) {
            i = put(flags, i, true);
        }
        return true;
    }

    private static int put(boolean[] flags, int i, boolean bit) {
        // A true bit gives false,true.
        flags[i] = !bit;
        flags[i + 1] = bit;
        return i + 2;
    }
}
