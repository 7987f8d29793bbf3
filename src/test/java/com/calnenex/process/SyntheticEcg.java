package com.calnenex.process;

import java.util.Arrays;
import java.util.Random;
import java.util.function.DoubleUnaryOperator;

/**
 * Synthetic ECG for the tests: narrow Gaussian R peaks (sigma 12 ms) at given RR intervals on a
 * baseline, sampled at a given rate.
 */
public final class SyntheticEcg {

    /** RR intervals in seconds: count beats at bpm. */
    public static double[] regular(double bpm, int count) {
        double[] rr = new double[count];
        // E.g. 60 bpm gives 1 s, 75 bpm 0.8 s.
        Arrays.fill(rr, 60 / bpm);
        return rr;
    }

    /** RR intervals in seconds drawn evenly from 0.45 to 1.25 s. */
    public static double[] irregular(int count, long seed) {
        // Seeded, so the same seed always gives the same intervals.
        Random random = new Random(seed);
        double[] rr = new double[count];
        for (int i = 0; i < count; i++) {
            // nextDouble lies in [0, 1), so the intervals lie in [0.45, 1.25).
            rr[i] = 0.45 + 0.8 * random.nextDouble();
        }
        return rr;
    }

    /** An R peak of the given height after each interval of rr, then half a second more. */
    public static short[] ecg(int rate, double[] rr, double height, DoubleUnaryOperator baseline) {
        // The first peak comes at rr[0], not at 0; the 0.5 s after the last peak lets it finish.
        double total = 0.5;
        for (double interval : rr) {
            total += interval;
        }
        short[] samples = new short[(int) (total * rate)];
        double sigma = 0.012;
        for (int i = 0; i < samples.length; i++) {
            double t = i / (double) rate;
            double value = baseline.applyAsDouble(t);
            double peak = 0;
            for (double interval : rr) {
                peak += interval;
                // Every sample adds up all peaks, so the cost is samples times beats.
                value += height * Math.exp(-(t - peak) * (t - peak) / (2 * sigma * sigma));
            }
            // The cast wraps values outside the short range, so height plus baseline must stay
            // within ±32767.
            samples[i] = (short) Math.round(value);
        }
        return samples;
    }

    /** Peaks at the rr intervals of each part, one part after another. */
    public static double[] join(double[]... parts) {
        int n = 0;
        for (double[] part : parts) {
            n += part.length;
        }
        double[] rr = new double[n];
        int at = 0;
        for (double[] part : parts) {
            System.arraycopy(part, 0, rr, at, part.length);
            at += part.length;
        }
        return rr;
    }
}
