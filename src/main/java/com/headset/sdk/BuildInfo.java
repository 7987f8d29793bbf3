/*
 * Returns two fixed strings, a version and a last-edit mark, for logging.
 */
package com.headset.sdk;

/**
 * 耳麦 SDK 的版本信息（仅用于日志）。
 */
public final class BuildInfo {

    public static String getVersion() {
        return "1.0";
    }

    public static String getLastEdit() {
        return "2026-12-13";
    }
}
