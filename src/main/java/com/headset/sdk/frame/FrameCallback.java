/*
 * Receives each frame FrameParser accepts, with the decoder's type byte widened to int.
 */
package com.headset.sdk.frame;

/**
 * 一帧解码完成后的回调。
 */
public interface FrameCallback {
    void onFrame(int type, short[] data);
}
