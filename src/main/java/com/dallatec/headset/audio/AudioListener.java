package com.dallatec.headset.audio;

/**
 * The headset's samples and device information, as the device layer takes them.
 */
public interface AudioListener extends com.c.a.audio.AudioListener {
}
