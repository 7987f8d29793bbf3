package com.dallatec.control.device;

/**
 * Link events of a {@link com.dallatec.control.ControlCenter}: handler messages 4 (open),
 * 5 (failed) and 6 (closed).
 */
public interface SessionListener {
	void onStarted();

	void onReady();

	void onStopped();
}
