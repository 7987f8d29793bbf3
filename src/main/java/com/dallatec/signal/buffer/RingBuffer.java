package com.dallatec.signal.buffer;

/**
 * A fixed number of slots filled in turn; a full buffer overwrites its oldest slot. Each value is
 * stamped with a time that only grows, so a reader can tell a new value from one it has read.
 */
public final class RingBuffer {
    private final BufferEntry[] slots;
    /**
     * The slot the next add writes; once the buffer has wrapped, it is also the oldest.
     */
    private int next = 0;
    /**
     * Not reset by clear, so stamps after a clear still exceed those from before it.
     */
    private long lastStamp = 0;

    public RingBuffer(int capacity) {
        this.slots = new BufferEntry[capacity];
    }

    /**
     * Returns null for a slot that has not been filled since the buffer was made or cleared.
     */
    public final synchronized BufferEntry get(int index) {
        return slots[index];
    }

    /**
     * The capacity, not the number filled; no lock is needed because slots never changes.
     */
    public final int size() {
        return slots.length;
    }

    public final synchronized void add(Object value) {
        BufferEntry entry = new BufferEntry();
        // Strictly increasing, even for values added within the same nanosecond.
        lastStamp = Math.max(System.nanoTime(), lastStamp + 1);
        entry.timestamp = lastStamp;
        entry.value = value;
        slots[next] = entry;
        next = (next + 1) % slots.length;
    }

    public final synchronized void clear() {
        java.util.Arrays.fill(slots, null);
        next = 0;
    }
}
