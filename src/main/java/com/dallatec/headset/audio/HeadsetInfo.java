package com.dallatec.headset.audio;

/**
 * What the headset recorder reports about itself.
 */
public interface HeadsetInfo {
	/**
	 * The sampling rate as the headset reports it.
	 */
	int getSampleRate();

	int getChannelCount();

	String getDeviceId();
}
