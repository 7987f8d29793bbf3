/*
 * Adds a volume offset, zero by default, to the jack's two line levels, and prints all three as
 * comma-separated key=value pairs.
 */
package com.headset.sdk.device;

import com.galrizo.transport.audio.AudioConfig;

/**
 * 耳麦连接配置：输出、输入电平（即 AudioConfig 的 outputHigh、inputHigh）和音量补偿。
 */
public final class AudioSettings extends AudioConfig {

    public int volumeOffset = 0;

    public static AudioSettings getDefault() {
        return new AudioSettings();
    }

    @Override
    public String toString() {
        return "output_high=" + outputHigh + ",input_high=" + inputHigh + ",volumeOffset=" + volumeOffset;
    }
}
