package com.galrizo.transport.audio;

/**
 * Gives the flags (half-bit levels) of the next output buffer; false when there is nothing to send.
 */
public interface BitSource {
    /**
     * When returning true, every slot of flags must be set.
     */
    boolean fill(boolean[] flags);
}
