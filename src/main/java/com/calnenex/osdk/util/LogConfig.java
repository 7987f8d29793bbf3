/*
 * Thin logcat wrappers. init writes one info line under the tag OSDK, and each print or log call
 * writes at debug level, with a null message shown as "null".
 */
package com.calnenex.osdk.util;

import android.util.Log;

/**
 * logcat 输出
 */
public final class LogConfig {
    private static final String TAG = "OSDK";

    private LogConfig() {
    }

    public static void init() {
        Log.i(TAG, "log init");
    }

    public static void log(String tag, String msg) {
        print(tag, msg);
    }

    public static void print(String msg) {
        print(TAG, msg);
    }

    public static void print(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
