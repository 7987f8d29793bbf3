/*
 * Turns a throwable into its full printed stack trace, causes included, as one string for the log.
 */
package com.calnenex.osdk.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常堆栈转文本
 */
public final class ExceptionFormatter {
    private ExceptionFormatter() {
    }

    public static String format(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
