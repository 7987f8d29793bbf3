/*
 * Converts between millisecond strings and the two text formats in PATTERNS, whose indexes 0 and 1
 * are parseDate's mode values. Each call makes a new SimpleDateFormat in the default time zone.
 */
package com.calnenex.osdk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式：记录创建时间 yyyyMMddHHmmss，文件时间 yyyy-MM-dd HH:mm:ss
 */
public final class DateUtils {
    private static final String[] PATTERNS = {"yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"};

    private DateUtils() {
    }

    /** 毫秒 → yyyyMMddHHmmss */
    public static String formatTime(String millis) {
        return format(millis, PATTERNS[0]);
    }

    /** 毫秒 → 文件时间 yyyy-MM-dd HH:mm:ss */
    public static String formatFileTime(String millis) {
        return format(millis, PATTERNS[1]);
    }

    /**
     * @param mode 0 yyyyMMddHHmmss，1 文件时间
     * @return 毫秒，无法解析时为 "0"
     */
    public static String parseDate(String text, int mode) {
        // A mode other than 0 or 1 throws ArrayIndexOutOfBoundsException.
        Date date = parse(text, PATTERNS[mode]);
        return date == null ? "0" : String.valueOf(date.getTime());
    }

    /** 无法解析时为 null */
    public static Date parse(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.CHINA).parse(text);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    private static String format(String millis, String pattern) {
        // Unparsable millis become 0, which formats as the epoch in local time.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(NumberUtils.toLong(millis)));
    }
}
