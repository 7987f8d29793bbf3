/*
 * Joins an audio recorder, a tone generator, a PCM decoder and a DataPipe into one link whose
 * input and output streams callers use. The constructor wires AudioInput to an InputForwarder and
 * AudioOutput to an OutputFeeder, then pushes the default config into both ends. start() resets
 * the decoder and counters, starts input and output, and launches a single pump thread
 * (PcmToUartTask) that decodes into the pipe. stop() clears running, pauses both ends and closes
 * the pipe. running, threadStarted, windowStart and receivedCount are shared with that thread, and
 * keepPumping() is its synchronized loop test.
 */
package com.galrizo.transport.audio;

import com.galrizo.transport.pipe.DataPipe;
import com.galrizo.transport.pipe.Pipe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class AudioIo {

    private AudioConfig config;
    DataPipe pipe = new DataPipe();
    boolean running = false;
    long startTime = 0;
    int receivedCount = 0;
    private long listenerSetTime = 0;

    Pipe.StateListener pipeCallback = new PipeCallback(this);

    private AudioInput input;
    AudioOutput output;
    Object lock = new Object();
    boolean threadStarted = false;
    private PcmSink inputListener = new InputForwarder(this);

    private Runnable pumpTask = new PcmToUartTask(this);
    private Thread ioThread;
    PcmDecoder converter;
    long windowStart = 0;
    private BitSource outputListener = new OutputFeeder(this);
    LineListener lineListener;

    public AudioIo() {
        this.config = AudioConfig.getDefault();
        this.pipe = new DataPipe();
        // The state listener is attached to the pipe the streams come from, so it must follow the
        // assignment above.
        this.pipe.setStateListener(pipeCallback);
        this.converter = new PcmDecoder(this.config.inputHigh);
        this.input = new AudioInput();
        this.output = new AudioOutput();
        this.input.setSink(inputListener);
        this.output.sampleSource = outputListener;
        // Passing its own config copies it onto itself, and the real work is pushing the modes to
        // output and decoder and enabling the carrier channel.
        this.setConfig(this.config);
    }

    public final void applyModes(boolean outputHigh, boolean inputHigh) {
        config.outputHigh = outputHigh;
        config.inputHigh = inputHigh;
        output.setHighOutput(outputHigh);
        // The decoder is reset before its input polarity changes, so no half-decoded state from
        // the old polarity carries over.
        converter.reset();
        converter.setInputHigh(inputHigh);
    }

    public final synchronized void setConfig(AudioConfig config) {
        if (config != null) {
            this.config.copyFrom(config);
            applyModes(this.config.outputHigh, this.config.inputHigh);
            // Every non-null config turns the right-channel carrier on, and nothing in this class
            // turns it off.
            output.enableRightChannel();
        }
    }

    public final AudioConfig getConfig() {
        return this.config;
    }

    public final void setLineListener(LineListener l) {
        this.listenerSetTime = System.currentTimeMillis();
        this.lineListener = l;
    }

    public final InputStream getInputStream() {
        return this.pipe.getInputStream();
    }

    public final OutputStream getOutputStream() {
        return this.pipe.getOutputStream();
    }

    public final synchronized void start() {
        // running is set before the thread check, so a pump thread still looping sees true in
        // keepPumping() and is reused rather than duplicated.
        running = true;
        windowStart = 0;
        receivedCount = 0;

        converter.reset();
        converter.setInputHigh(config.inputHigh);
        // Input starts before output, so the recorder is running by the time the first tones are
        // written.
        input.start();

        output.start();
        if (!threadStarted) {
            threadStarted = true;
            ioThread = new Thread(pumpTask, "YK-AudioIo-pcm2uart");
            ioThread.start();
        }
    }

    /**
     * The pump thread's loop test. A thread that leaves clears threadStarted here, under the same
     * lock as start(), so a start() after it makes a new thread and one before it keeps it.
     */
    final synchronized boolean keepPumping() {
        threadStarted = running;
        return running;
    }

    public final synchronized void stop() {
        // Only the flag is cleared here; the pump thread notices on its next keepPumping() call,
        // at most one 5 ms sleep plus one decode later.
        running = false;
        windowStart = 0;
        receivedCount = 0;
        input.pause();
        output.stopOutput();
        converter.reset();
        try {
            // Closing the pipe drops what is still queued either way; the streams handed out earlier
            // stay in use for the next start().
            pipe.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both callbacks run on the pump thread, not the caller's thread.
     */
    public interface LineListener {
        void onLineActive();

        void onLineQuiet();
    }
}
