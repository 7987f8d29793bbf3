/*
 * Maps WebView console message levels to integer codes 0 to 3, and maps those codes back to
 * Android Log calls under one fixed tag. Unknown codes are logged as info.
 */
package com.uzmap.pkg.a.h;

import android.util.Log;
import android.webkit.ConsoleMessage;

public class ConsoleLogger {
	/**
	 * 转换消息等级
	 */
	public static int toLogLevel(ConsoleMessage.MessageLevel level) {
		// A level not listed in the switch keeps 0, the same code as LOG.
		int logLevel = 0;
		switch (level) {
		case ERROR:
			logLevel = 3;
			break;
		case WARNING:
			logLevel = 1;
			break;
		case TIP:
		case DEBUG:
			logLevel = 2;
			break;
		case LOG:
			logLevel = 0;
			break;
		}
		return logLevel;
	}

	public static void log(int level, String msg) {
		switch (level) {
		case 0:
			info("app3c", msg);
			break;
		case 1:
			warn("app3c", msg);
			break;
		case 2:
			debug("app3c", msg);
			break;
		case 3:
			error("app3c", msg);
			break;
		default:
			info("app3c", msg);
			break;
		}
	}

	/**
	 * Uses a separate tag from the numeric-level log method.
	 */
	public static void warn(String msg) {
		warn("acw", msg);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

}
