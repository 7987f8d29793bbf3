package test.com;

/**
 * Counts the record files created and the analysis results written since the last reset.
 */
public final class TestMonitor {
    private static final TestMonitor INSTANCE = new TestMonitor();

    private int files;
    private int analyses;

    public static TestMonitor get() {
        return INSTANCE;
    }

    public synchronized void reset() {
        files = 0;
        analyses = 0;
    }

    /**
     * Locks the same instance that reset() locks, so an increment never interleaves with a reset.
     */
    public static void onFileCreated() {
        synchronized (INSTANCE) {
            INSTANCE.files++;
        }
    }

    public static void onAnalysis() {
        synchronized (INSTANCE) {
            INSTANCE.analyses++;
        }
    }
}
