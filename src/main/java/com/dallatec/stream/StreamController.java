package com.dallatec.stream;

import com.dallatec.stream.buffer.DisplayBufferReader;
import com.dallatec.stream.buffer.EcgProcessor;
import com.dallatec.stream.buffer.RecordCallback;
import com.dallatec.stream.buffer.RecordTask;

import java.io.IOException;

/**
 * The stream: the source that takes the device's data into the ring buffer, the display reader
 * and the running record task.
 */
public final class StreamController {
    public final EcgProcessor source = new EcgProcessor();
    public final DisplayBufferReader displayReader = new DisplayBufferReader();
    public RecordTask recordTask;
    public RecordCallback recordCallback;

    /**
     * Stops the record task, which closes its file and reports the end, and ends the source's
     * recording.
     */
    public final void stopRecording() throws IOException {
        // Null when no record is running, so a second call only resets the source.
        if (recordTask != null) {
            recordTask.stop();
            // Cleared only after stop returns; if stop throws, the task stays set and the source
            // is not reset.
            recordTask = null;
        }
        source.reset();
    }

    public final void applyConfig() throws Exception {
        source.reloadConfig();
    }
}
