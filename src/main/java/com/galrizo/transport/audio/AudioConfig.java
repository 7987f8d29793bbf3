package com.galrizo.transport.audio;

/**
 * Line levels of the jack: highOutput leaves the left channel as it is (false inverts it), and
 * decimationMode is the input level: true takes the microphone as it is, false inverts it.
 */
public class AudioConfig {

    public boolean highOutput = true;
    public boolean decimationMode = true;

    public static AudioConfig getDefault() {
        return new AudioConfig();
    }

    public final void copyFrom(AudioConfig other) {
        highOutput = other.highOutput;
        decimationMode = other.decimationMode;
    }
}
