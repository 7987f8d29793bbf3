package com.dallatec.control.protocol;

/**
 * Receives each decoded frame: its code (0-31) and its values.
 */
public interface ResponseListener {
	/**
	 * value is empty for a frame with no values.
	 */
	void onResponse(int cmd, short[] value);
}
