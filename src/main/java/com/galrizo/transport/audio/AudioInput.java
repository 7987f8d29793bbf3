package com.galrizo.transport.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * 音频采集和读取 AudioRecord
 */
public final class AudioInput {
    // audio record
    AudioRecord recorder;
    private boolean recording = false;
    private Thread readThread = null;
    boolean readerRunning = false;
    volatile boolean paused = true;
    short[] buffer;

    private long readStamp = 0;
    private long writeStamp = 0;
    long startTime = 0;
    long lastReadTime = 0;

    private Runnable readTask = new AudioInputTask(this);
    PcmSink sink;

    public final void setSink(final PcmSink sink) {
        this.sink = sink;
    }

    /**
     * Calling this while already running does nothing. The recorder is created only when none
     * exists, at 44.1 kHz mono 16-bit.
     */
    public final synchronized void start() {

        // gate check
        if (!paused) {
            return;
        }

        // A read thread still leaving after pause() releases the recorder on its way out; it is
        // waited for, so a fresh recorder and thread follow.
        while (readerRunning) {
            try {
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        paused = false;

        // recording
        if (!recording) {

            // create audio recorder
            int size = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 44100,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);

            // create buffer
            buffer = new short[size];

            // start recording
            recorder.startRecording();
            recording = true;
        }

        // launch read thread
        if (!readerRunning) {
            readerRunning = true;
            readThread = new Thread(readTask, "YK-IOinput");
            readThread.start();
        }
    }

    public final synchronized void pause() {
        // Only sets a flag. The read thread notices it after its current read returns, then
        // releases the recorder.
        paused = true;
    }

    synchronized final void release() {
        // The read thread calls this on exit. A later start() then builds a fresh recorder.
        recorder.release();
        recorder = null;
        buffer = null;
        recording = false;
        readerRunning = false;
        notifyAll();
    }
}
