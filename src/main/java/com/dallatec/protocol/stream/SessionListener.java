package com.dallatec.protocol.stream;

/**
 * Link events under the device's names; the defaults bridge the
 * {@link com.dallatec.control.device.SessionListener} names (5 is a failed open).
 */
public interface SessionListener extends com.dallatec.control.device.SessionListener {
	void onConnected();

	void onDisconnected();

	void onError();

	@Override
	default void onStarted() {
		onConnected();
	}

	/**
	 * onReady stands for message 5, a failed open, so it maps to onError.
	 */
	@Override
	default void onReady() {
		onError();
	}

	@Override
	default void onStopped() {
		onDisconnected();
	}
}
