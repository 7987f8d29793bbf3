package com.galrizo.transport.audio;

/**
 * Line levels of the jack: outputHigh leaves the left channel as it is (false inverts it), and
 * inputHigh is the input level: true takes the microphone as it is, false inverts it.
 */
public class AudioConfig {

    public boolean outputHigh = true;
    public boolean inputHigh = true;

    public static AudioConfig getDefault() {
        return new AudioConfig();
    }

    /**
     * Copies the values into this object, so every holder of this reference sees them. other must
     * not be null.
     */
    public final void copyFrom(AudioConfig other) {
        outputHigh = other.outputHigh;
        inputHigh = other.inputHigh;
    }
}
