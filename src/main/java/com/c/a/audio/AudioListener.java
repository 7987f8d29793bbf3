package com.c.a.audio;

/**
 * 耳麦设备的采样数据和设备信息回调。
 */
public interface AudioListener {
    /**
     * 心电采样，-2048~2047。
     */
    void onSamples(short[] samples);

    /**
     * 设备信息已读到（或快速启动时已知），采样流已开始。
     */
    void onDeviceInfo(AudioResult result);
}
