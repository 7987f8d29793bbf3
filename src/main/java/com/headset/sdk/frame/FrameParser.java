/*
 * The only state kept across feed calls is the unconsumed tail, so buffers must be fed in stream
 * order.
 */
package com.headset.sdk.frame;

/**
 * 把字节流切成三字节帧：逐个偏移尝试解码，成功则回调并跳过整帧，否则前进一个字节；
 * 不足一帧的尾部留到下次 feed。
 */
public final class FrameParser {

    private final FrameDecoder decoder;
    private FrameCallback callback;
    private byte[] rest = new byte[0];

    public FrameParser(FrameDecoder decoder) {
        this.decoder = decoder;
    }

    public final void setCallback(FrameCallback callback) {
        this.callback = callback;
    }

    public final void feed(byte[] buf, int len) {
        // Prepends the tail: with 2 bytes left and len 5, data holds 7, frames at 0 and 3 consume
        // 6 bytes and 1 byte is kept.
        byte[] data = new byte[rest.length + len];
        System.arraycopy(rest, 0, data, 0, rest.length);
        System.arraycopy(buf, 0, data, rest.length, len);
        int i = 0;
        while (data.length - i >= 3) {
            short[] frame = decoder.decode(data, i);
            if (frame == null) {
                i++;
                continue;
            }
            if (callback != null) {
                callback.onFrame(decoder.getType(data, i), frame);
            }
            // A frame is skipped whole even when no callback is set.
            i += 3;
        }
        rest = new byte[data.length - i];
        System.arraycopy(data, i, rest, 0, rest.length);
    }
}
