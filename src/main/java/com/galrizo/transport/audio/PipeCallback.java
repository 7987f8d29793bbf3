package com.galrizo.transport.audio;

import com.galrizo.transport.pipe.Pipe;

/**
 * Counts each batch of decoded bytes; PcmToUartTask takes ten in a window as a device on the line.
 */
final class PipeCallback implements Pipe.StateListener {
    final AudioIo owner;

    PipeCallback(AudioIo audioIo) {
        owner = audioIo;
    }

    public final void onReceived(int count) {
        synchronized (owner.lock) {
            // The count argument, the byte number, is not used.
            owner.receivedCount++;
        }
    }
}
