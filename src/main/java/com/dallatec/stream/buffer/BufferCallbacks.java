/*
 * Holds FlushHandler, a callback with no arguments and no result.
 */
package com.dallatec.stream.buffer;

/**
 * 缓冲区回调
 */
public final class BufferCallbacks {

	public interface FlushHandler {
		void flush();
	}
}
