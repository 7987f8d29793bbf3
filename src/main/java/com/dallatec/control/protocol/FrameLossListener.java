package com.dallatec.control.protocol;

/**
 * Told by the {@link FrameDecoder} when the byte stream loses its frames (paused) and when whole
 * frames arrive again.
 */
public interface FrameLossListener {
	/**
	 * FrameDecoder calls this only when the state changes.
	 */
	void setPaused(boolean paused);
}
