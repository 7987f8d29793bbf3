/*
 * Generates a 44.1 kHz stereo PCM stream. The left channel carries flags as 613 Hz or 1226 Hz tone
 * pieces, and the right channel carries a 21 kHz carrier. start() builds the four tone tables
 * once, then, if stopped, waits for any old write thread, creates an AudioTrack and buffer and
 * launches AudioOutputTask. stopOutput() only sets a flag that the writer polls between buffers.
 * The package-private fields are that writer's working state, and sampleSource feeds it flags.
 */
package com.galrizo.transport.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * 音频生成和输出 AudioTrack
 */
public final class AudioOutput {
    final int sampleRate   = 44100;
    private final int baseHz       = 613;
    int carrierHz   = 21000;
    int toneIndex   = 0;
    int phase       = 0;
    private final int flagCount    = 100;
    private boolean tablesReady = false;
    short[] primaryTone;
    short[] secondaryTone;
    short[] secondaryToneAlt;
    short[] primaryToneAlt;
    short[] outputBuffer;
    AudioTrack track;
    Thread   thread;
    boolean threadRunning = false;
    enum ToneMode {
        SINGLE,
        DOUBLE
    }
    /**
     * Volatile because the write thread reads it without the lock; it starts true so the first
     * start() creates the track and thread.
     */
    volatile boolean stopRequested = true;
    boolean rightChannelOn = false;
    boolean highOutput = false;
    long lastStart = 0;
    Runnable writeTask = new AudioOutputTask(this);
    boolean flagOff = false;
    boolean flagOn  = true;
    boolean[] flags = {flagOff, flagOff, flagOn};
    boolean[] flagBuffer = new boolean[flagCount];
    BitSource sampleSource;

    public final synchronized void start() {

        lastStart = System.currentTimeMillis();
        // build basic tones
        if (!tablesReady) {
            // Math.round(17.0F) * 2 is 34 samples per table, under half a 613 Hz period, which is
            // about 71.9 samples at 44100 Hz.
            int bufferLen = Math.round(17.0F) * 2;
            primaryTone = new short[bufferLen];
            secondaryTone = new short[bufferLen];
            secondaryToneAlt = new short[bufferLen];
            primaryToneAlt = new short[bufferLen];

            for (int i = 0; i < bufferLen; i++) {
                // The primary table is the first 34 samples of a 613 Hz sine, and the secondary
                // table is the same span at 1226 Hz.
                double sample = Math.sin(2.0 * i * Math.PI * baseHz / sampleRate);
                primaryTone[i] = (short) clampSample(sample * 32767);
                sample = Math.sin(4.0 * i * Math.PI * baseHz / sampleRate);
                secondaryTone[i] = (short) clampSample(sample * 32767);
                // primaryToneAlt continues the 613 Hz sine from sample 34, covering samples 34 to
                // 67.
                sample = Math.sin(2.0 * (i + bufferLen) * Math.PI * baseHz / sampleRate);
                primaryToneAlt[i] = (short) clampSample(sample * 32767);
                // secondaryToneAlt is the 1226 Hz sine from sample 17 onward, the continuation of
                // the 17-sample half the writer uses from secondaryTone.
                sample = Math.sin(4.0 * ((bufferLen / 2) + i) * Math.PI * baseHz / sampleRate);
                secondaryToneAlt[i] = (short) clampSample(sample * 32767);
            }
            tablesReady = true;
        }

        // create output buffer
        if (stopRequested) {
            // A write thread still finishing its buffer after stopOutput() releases the track on its
            // way out; it is waited for, so a fresh track and thread follow.
            while (threadRunning) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            new StringBuilder("----------_high=").append(highOutput);
            stopRequested = false;

            // 34 * 100 = 3400 shorts, that is 1700 interleaved stereo frames, or 17 frames for
            // each of the 100 flags.
            outputBuffer = new short[Math.round(17.0F) * 2 * flagCount];

            int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
            int encoding = AudioFormat.ENCODING_PCM_16BIT;
            // The buffer size argument is in bytes, so 44100 bytes hold about a quarter second of
            // 16-bit stereo.
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, encoding, sampleRate,
                    AudioTrack.MODE_STREAM);

            float maxVolume = AudioTrack.getMaxVolume();
            float minVolume = AudioTrack.getMinVolume();
            float volumeScale = 0.93333334f;
            // Both channels play at 0.9333 of the platform's maximum track volume.
            float volume = (maxVolume * volumeScale);

            new StringBuilder("attachAudioResources  ---  maxvolume=").append(maxVolume)
                    .append(",minvolume=").append(minVolume)
                    .append(",volume=").append(volume)
                    .append(",aa=").append(volumeScale);

            track.setStereoVolume(volume, volume);
            track.play();

            // After the wait loop above threadRunning is false, so a stopped output always gets a
            // new write thread here.
            if (!threadRunning) {
                threadRunning = true;
                thread = new Thread(writeTask, "YK-IOoutput");
                thread.start();
            }
        }
    }

    public final void enableRightChannel() {
        // Only switches the carrier on; the writer reads the flag while it renders each frame.
        rightChannelOn = true;
    }

    public final void setHighOutput(boolean highOutput) {
        this.highOutput = highOutput;
    }

    static double clampSample(double value) {
        if (value >= 32786) {
            return 32786;
        }
        if (value <= -32786) {
            return -32786;
        }
        return value;
    }

    /**
     * Returns at once; the writer finishes its current buffer and then releases the track itself.
     */
    public final synchronized void stopOutput() {
        stopRequested = true;
    }
}
