package com.calnenex.osdk.ecgbrowser;

/**
 * Ring of one lead's samples: ecgPackage writes at writeIndex and wraps to 0; full is set once
 * the ring has gone round, from then on WaveRenderer draws all of it.
 */
final class LeadBuffer {
    final int[] data;
    /**
     * Always in [0, data.length).
     */
    int writeIndex = 0;
    /**
     * Stays true until clear().
     */
    boolean full = false;
    // Draws the whole ring from the start, the part not written yet as the baseline.
    boolean fillEnabled = false;

    LeadBuffer(int sampleCount) {
        data = new int[sampleCount];
    }

    void clear() {
        // Zeroed so that a fill draws the unwritten part at the baseline.
        java.util.Arrays.fill(data, 0);
        writeIndex = 0;
        full = false;
    }
}
