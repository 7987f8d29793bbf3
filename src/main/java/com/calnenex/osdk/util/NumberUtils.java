/*
 * Parses trimmed decimal text as a long. Null, empty, non-numeric and out-of-range text all give
 * 0, while " 42 " gives 42.
 */
package com.calnenex.osdk.util;

/**
 * 数字解析，无法解析时为 0
 */
public final class NumberUtils {
    private NumberUtils() {
    }

    public static long toLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }
}
