package com.galrizo.transport.pipe;

/**
 * A two-way byte pipe between the audio line and its reader and writer.
 */
public interface Pipe {

    /**
     * Gets the byte count of each batch that came in from the line.
     */
    interface StateListener {
        /**
         * Bytes came in from the line.
         */
        void onReceived(int count);
    }
}
