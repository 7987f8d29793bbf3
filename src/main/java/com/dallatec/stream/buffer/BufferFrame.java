/*
 * A reusable DataFrame: set overwrites all three fields, and clear marks the frame empty with
 * package number -1, which isEmpty tests.
 */
package com.dallatec.stream.buffer;

/**
 * 缓冲区中的一帧
 */
public final class BufferFrame extends DataFrame {

	public final void set(long packageNum, int type, Object data) {
		this.packageNum = packageNum;
		this.type = type;
		this.data = data;
	}

	public final void clear() {
		set(-1, 0, null);
	}

	public final boolean isEmpty() {
		return packageNum < 0;
	}

	/**
	 * checkState does nothing, and isStopped always returns false.
	 */
	public final void checkState() {
	}

	public final boolean isStopped() {
		return false;
	}
}
