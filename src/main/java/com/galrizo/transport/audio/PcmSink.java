package com.galrizo.transport.audio;

/**
 * Takes recorded PCM. The buffer is reused by the caller, so it must be used before returning.
 */
public interface PcmSink {
    /**
     * Only the first count values of buf are valid.
     */
    void onPcm(short[] buf, int count);
}
