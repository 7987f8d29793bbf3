package test.com;

/**
 * The stream's sample rate and sample count, and the conversion of intervals in samples to
 * milliseconds.
 */
public final class EcgCore {
    private static final EcgCore INSTANCE = new EcgCore();

    private int sampleRate;
    private long sampleCount;

    public static EcgCore getInstance() {
        return INSTANCE;
    }

    public void setSampleRate(int rate) {
        sampleRate = rate;
    }

    public void setSampleCount(long count) {
        sampleCount = count;
    }

    /**
     * Static: it uses the rate passed in, never the one set on the instance.
     */
    public static int convertInterval(int samples, int sampleRate) {
        // Integer division truncates: 7 samples at 200 Hz give 35 ms, 3 at 256 give 11. A zero
        // rate gives 0.
        return sampleRate > 0 ? samples * 1000 / sampleRate : 0;
    }
}
