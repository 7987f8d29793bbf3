/*
 * Tests ConsoleLogger's mapping from web-console levels to numbers, and the Android log priority
 * that each number is written at. ShadowLog captures the log output, and the tests read it back by
 * tag.
 */
package com.uzmap.pkg.a.h;

import static org.junit.Assert.assertEquals;

import android.util.Log;
import android.webkit.ConsoleMessage.MessageLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConsoleLoggerTest {

	@Test
	public void webConsoleLevelsMapToTheirNumbers() {
		// ERROR gives 3 and WARNING 1; TIP and DEBUG both give 2, and LOG gives 0.
		assertEquals(3, ConsoleLogger.toLogLevel(MessageLevel.ERROR));
		assertEquals(1, ConsoleLogger.toLogLevel(MessageLevel.WARNING));
		assertEquals(2, ConsoleLogger.toLogLevel(MessageLevel.TIP));
		assertEquals(2, ConsoleLogger.toLogLevel(MessageLevel.DEBUG));
		assertEquals(0, ConsoleLogger.toLogLevel(MessageLevel.LOG));
	}

	@Test
	public void logWritesAtTheMatchingPriority() {
		ShadowLog.clear();
		// Level 4 is outside the numbers the mapping produces, yet it is still logged, at INFO
		// like level 0.
		for (int level = 0; level <= 4; level++) {
			ConsoleLogger.log(level, "m" + level);
		}
		List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("app3c");
		int[] expected = {Log.INFO, Log.WARN, Log.DEBUG, Log.ERROR, Log.INFO};
		assertEquals(expected.length, items.size());
		for (int i = 0; i < expected.length; i++) {
			assertEquals("m" + i, items.get(i).msg);
			assertEquals(expected[i], items.get(i).type);
		}
		// warn writes under its own tag rather than the one used by log.
		ConsoleLogger.warn("w");
		assertEquals(Log.WARN, ShadowLog.getLogsForTag("acw").get(0).type);
	}
}
