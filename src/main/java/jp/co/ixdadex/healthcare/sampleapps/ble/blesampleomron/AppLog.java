package jp.co.ixdadex.healthcare.sampleapps.ble.blesampleomron;

import android.util.Log;

/**
 * Log output of the sample. Each line starts with the calling class and method; BLE data goes to
 * its own tag.
 */
public class AppLog {

    private static final String TAG = "BleSampleOmron";
    private static final String TAG_BLE = "BleSampleOmronBle";

    public static void d(String msg) {
        Log.d(TAG, caller() + " " + msg);
    }

    public static void i(String msg) {
        Log.i(TAG, caller() + " " + msg);
    }

    public static void w(String msg) {
        Log.w(TAG, caller() + " " + msg);
    }

    public static void e(String msg) {
        Log.e(TAG, caller() + " " + msg);
    }

    public static void dMethodIn() {
        Log.d(TAG, caller() + " in");
    }

    public static void dMethodIn(String msg) {
        Log.d(TAG, caller() + " in " + msg);
    }

    /**
     * Goes to TAG_BLE without the caller prefix, unlike the other methods.
     */
    public static void bleInfo(String msg) {
        Log.i(TAG_BLE, msg);
    }

    // [0] is caller(), [1] the AppLog method, [2] the code that logs.
    private static String caller() {
        // Must be called directly from a public AppLog method, or index 2 names the wrong frame.
        // Each log line pays for a stack capture.
        StackTraceElement element = new Throwable().getStackTrace()[2];
        String className = element.getClassName();
        // Example: "com.a.Foo" and method "bar" give "Foo.bar"; a nested class keeps its "$Inner"
        // part.
        return className.substring(className.lastIndexOf('.') + 1) + "." + element.getMethodName();
    }
}
