package com.dallatec.control.protocol;

/**
 * Receives the raw bytes read from the device link.
 */
public interface ByteListener {
	/**
	 * Only the first len bytes of buffer hold data.
	 */
	void onBytes(byte[] buffer, int len);
}
