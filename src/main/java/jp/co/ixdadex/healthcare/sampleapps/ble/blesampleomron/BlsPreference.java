package jp.co.ixdadex.healthcare.sampleapps.ble.blesampleomron;

/**
 * Stored values of the blood pressure sample.
 */
public class BlsPreference {

    // Separates the entries of the history; each entry holds comma-separated fields.
    public static final String PREFERENCE_HISTORY_SEPARATOR = ";";
}
