package test.com;

/**
 * Holds the ECG test mode that the settings give; only the mode is used.
 */
public final class TestCallEcgActivity {

    /**
     * NO is the only value, so every mode held here is NO.
     */
    public enum Mode {
        NO
    }
}
