package com.headset.sdk.frame;

/**
 * 三字节帧解码器：自 off 起解出一帧，不合法时返回 null。
 */
public interface FrameDecoder {
    /**
     * FrameParser calls it only with at least three bytes from off onward.
     */
    short[] decode(byte[] data, int off);

    byte getType(byte[] data, int off);
}
