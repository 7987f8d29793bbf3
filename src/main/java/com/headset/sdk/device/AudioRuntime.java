package com.headset.sdk.device;

/**
 * 音频运行时初始化；耳麦的读写线程由 AudioIo 自己创建，这里无需准备什么。
 */
public final class AudioRuntime {

    /**
     * Does nothing, so calling it any number of times has no effect.
     */
    public static void init() {
    }
}
