/*
 * Turns a duration string into seconds. Unparsable text gives 0, and the long is cut down to an
 * int.
 */
package com.calnenex.osdk.util;

/**
 * 记录时长（秒）
 */
public final class DurationUtils {
    private DurationUtils() {
    }

    public static int toSeconds(String duration) {
        return (int) NumberUtils.toLong(duration);
    }
}
