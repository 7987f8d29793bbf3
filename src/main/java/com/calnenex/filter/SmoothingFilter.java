/*
 * Keeps the last four pushed triples in a ring and averages each of the three values separately.
 */
package com.calnenex.filter;

/**
 * Moving average of the last four three-value samples.
 */
public final class SmoothingFilter {
    private static final int LENGTH = 4;

    private final short[][] window = new short[LENGTH][];
    private int count = 0;

    public void push(short a, short b, short c) {
        window[count % LENGTH] = new short[] {a, b, c};
        count++;
    }

    public short[] getOutput() {
        short[] output = new short[3];
        // Before four pushes, only the filled slots are averaged. With no push at all, every
        // output stays 0. Example: pushes of 1, 2 and 4 for a give 7 / 3 = 2, truncated.
        int n = Math.min(count, LENGTH);
        for (int i = 0; i < 3 && n > 0; i++) {
            // The int sum holds four shorts without overflow.
            int sum = 0;
            for (int k = 0; k < n; k++) {
                sum += window[k][i];
            }
            output[i] = (short) (sum / n);
        }
        return output;
    }
}
