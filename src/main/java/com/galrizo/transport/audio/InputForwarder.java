package com.galrizo.transport.audio;

/**
 * Hands recorded PCM to the decoder.
 */
final class InputForwarder implements PcmSink {
    final AudioIo owner;

    InputForwarder(AudioIo audioIo) {
        owner = audioIo;
    }

    public final void onPcm(short[] buf, int count) {
        // buf is passed on before returning, because PcmSink callers reuse it.
        owner.converter.write(buf, count);
    }
}
