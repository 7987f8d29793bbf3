package test.com;

/**
 * Keeps the last beats' R amplitudes (mV) and QRS widths (samples). The run is valid once four
 * beats are in and each lies within half of the window's mean; the range flag tells whether the
 * mean amplitude is too low (1), too high (2) or in range (0).
 */
public class RhythmAnalyzer {
    private static final int KEPT = 8;
    private static final float LOW_MV = 0.1f;
    private static final float HIGH_MV = 5f;

    private final float[] amplitudes = new float[KEPT];
    private final short[] widths = new short[KEPT];
    private int count;

    public void reset() {
        // Only the count is cleared; old slots are never read again because every read stops at
        // min(count, KEPT).
        count = 0;
    }

    public void add(float amplitude, short qrsWidth) {
        // Ring of eight: the ninth beat overwrites slot 0, so only the last eight beats count.
        amplitudes[count % KEPT] = amplitude;
        widths[count % KEPT] = qrsWidth;
        count++;
    }

    public boolean isValid() {
        int n = Math.min(count, KEPT);
        if (n < 4) {
            return false;
        }
        float amplitude = meanAmplitude();
        float width = 0;
        for (int i = 0; i < n; i++) {
            width += widths[i];
        }
        width /= n;
        for (int i = 0; i < n; i++) {
            // Example: a mean of 1.0 mV allows each amplitude from 0.5 to 1.5 mV; widths are held
            // to the same half of their mean.
            if (Math.abs(amplitudes[i] - amplitude) > amplitude / 2 || Math.abs(widths[i] - width) > width / 2) {
                return false;
            }
        }
        return true;
    }

    public short getRangeFlag() {
        if (count == 0) {
            return 0;
        }
        float amplitude = meanAmplitude();
        // Uses the same window as isValid, at most the last eight beats.
        return (short) (amplitude < LOW_MV ? 1 : amplitude > HIGH_MV ? 2 : 0);
    }

    private float meanAmplitude() {
        int n = Math.min(count, KEPT);
        float sum = 0;
        for (int i = 0; i < n; i++) {
            sum += amplitudes[i];
        }
        return sum / n;
    }
}
