package com.calnenex.filter;

/**
 * Shared three-axis low-pass filter: each axis follows its input by a quarter of the difference
 * per sample, starting from the first sample.
 */
public final class MotionFilter {
    private static final MotionFilter INSTANCE = new MotionFilter();

    /**
     * One state is shared by all callers, so feeding two sources mixes them.
     */
    private final float[] state = new float[3];
    private boolean started = false;

    public static MotionFilter getInstance() {
        return INSTANCE;
    }

    public synchronized short[] filter(short x, short y, short z) {
        short[] input = {x, y, z};
        short[] output = new short[3];
        for (int i = 0; i < 3; i++) {
            // Example: state 0 and input 100 give 25, then 43.75; the first sample sets the state
            // directly.
            state[i] = started ? state[i] + (input[i] - state[i]) / 4 : input[i];
            output[i] = (short) Math.round(state[i]);
        }
        started = true;
        return output;
    }
}
