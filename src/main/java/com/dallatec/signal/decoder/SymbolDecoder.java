package com.dallatec.signal.decoder;

/**
 * Classes of a pair of line samples (Manchester symbols) and the states of EcgInputStream.
 */
public final class SymbolDecoder {

    public enum State {
        STATE_SYNCHRONIZE,
        STATE_READ
    }

    /**
     * 0 for low,low; 1 for low,high (bit 1, sync and stop); 2 for high,low (bit 0 and start);
     * 3 for high,high.
     */
    public static int classify(boolean b1, boolean b2) {
        // e.g. high then low gives 2, and low then high gives 1.
        return (b1 ? 2 : 0) + (b2 ? 1 : 0);
    }
}
