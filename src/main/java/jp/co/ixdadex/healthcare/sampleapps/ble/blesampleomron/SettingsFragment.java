/*
 * Reads the sample's BLE connection options from the app's default SharedPreferences, one static
 * getter per key, each with its own default when the key was never saved.
 */
package jp.co.ixdadex.healthcare.sampleapps.ble.blesampleomron;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Connection settings of the sample, kept in the default SharedPreferences. Only the static
 * getters are used here; a setting never saved reads as its default. Numbers are saved as text.
 */
public class SettingsFragment {

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isAssistPairingDialog(Context context) {
        return preferences(context).getBoolean("assist_pairing_dialog", false);
    }

    public static boolean isCreateBond(Context context) {
        // Defaults to true, as does enable_connect_retry; the other boolean keys default to false.
        return preferences(context).getBoolean("use_create_bond", true);
    }

    public static boolean isEnableConnectRetry(Context context) {
        return preferences(context).getBoolean("enable_connect_retry", true);
    }

    public static int getConnectRetryCount(Context context) {
        // Counts are stored as text, so a saved value that is not a decimal integer makes parseInt
        // throw NumberFormatException; an unsaved key parses the default "5".
        return Integer.parseInt(preferences(context).getString("connect_retry_count", "5"));
    }

    public static long getDiscoverServiceDelayTime(Context context) {
        // Same text storage; Long.parseLong of the default gives 0 when nothing was saved.
        return Long.parseLong(preferences(context).getString("discover_service_delay_time", "0"));
    }

    public static boolean isStableConnection(Context context) {
        return preferences(context).getBoolean("stable_connection", false);
    }

    public static long getStableConnectionWaitTime(Context context) {
        // Gives 1000 when unsaved; a non-numeric saved string throws NumberFormatException.
        return Long.parseLong(preferences(context).getString("stable_connection_wait_time", "1000"));
    }

    public static boolean isRemoveBond(Context context) {
        return preferences(context).getBoolean("use_remove_bond", false);
    }

    public static boolean isRefreshGatt(Context context) {
        return preferences(context).getBoolean("use_refresh_gatt", false);
    }
}
