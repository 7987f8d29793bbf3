/*
 * Logs each line twice: at once to logcat, and into an in-memory buffer with a timestamp, level
 * letter and tag. flush appends the buffer to the log file and empties it. write, flush and
 * setLogPath are synchronized on the class, so lines from several threads do not interleave and
 * flush never sees a half-written line. The buffer keeps growing until flush is called.
 */
package com.calnenex.osdk.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 文件日志：日志行先缓存，flush 时追加到日志文件，同时输出到 logcat
 */
public final class AppLogger {
    private static final StringBuilder buffer = new StringBuilder();
    private static String logPath;

    private AppLogger() {
    }

    public static synchronized void setLogPath(String path) {
        logPath = path;
    }

    public static void info(String tag, String msg) {
        write(Log.INFO, "I", tag, msg);
    }

    public static void log(String tag, String msg) {
        info(tag, msg);
    }

    public static void debug(String tag, String msg) {
        write(Log.DEBUG, "D", tag, msg);
    }

    public static void warn(String tag, String msg) {
        write(Log.WARN, "W", tag, msg);
    }

    public static void error(String tag, String msg) {
        write(Log.ERROR, "E", tag, msg);
    }

    public static void error(String tag, Throwable e) {
        error(tag, ExceptionFormatter.format(e));
    }

    public static void logException(String tag, Throwable e) {
        error(tag, e);
    }

    private static synchronized void write(int priority, String level, String tag, String msg) {
        // String.valueOf lets a null message print as "null" instead of failing.
        Log.println(priority, tag, String.valueOf(msg));
        // Each buffered line is: time to the millisecond, a space, the level letter, "/", the tag,
        // ": ", the message, then a newline.
        buffer.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date()))
                .append(' ').append(level).append('/').append(tag).append(": ").append(msg).append('\n');
    }

    /**
     * 把缓存的日志写入文件；未设置路径时只清空缓存
     */
    public static synchronized void flush() {
        // When no path is set or the buffer is empty, nothing is written. The buffer is cleared
        // below in every case.
        if (logPath != null && buffer.length() > 0) {
            File file = new File(logPath);
            //noinspection ResultOfMethodCallIgnored
            file.getParentFile().mkdirs();
            // Opens in append mode, so earlier log content is kept. On an IOException only a
            // warning goes to logcat, and the buffered lines are still cleared.
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(buffer.toString());
            } catch (IOException e) {
                Log.w("AppLogger", e);
            }
        }
        buffer.setLength(0);
    }
}
