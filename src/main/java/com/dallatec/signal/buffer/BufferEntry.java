package com.dallatec.signal.buffer;

/**
 * A value in a RingBuffer with the time it was added.
 */
public final class BufferEntry {
    /**
     * Set by RingBuffer.add and strictly increasing across entries, so compare stamps rather than
     * values.
     */
    public long timestamp;
    public Object value;
}
