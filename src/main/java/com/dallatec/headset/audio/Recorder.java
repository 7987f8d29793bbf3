package com.dallatec.headset.audio;

/**
 * Starts and stops the recorder's sample stream.
 */
public interface Recorder {
	/**
	 * The boolean tells whether the stream started; stop does the same for stopping.
	 */
	boolean start();

	boolean stop();
}
