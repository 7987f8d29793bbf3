/*
 * Holds the model and serial number read from the headset and exposes them as HeadsetInfo, along
 * with a fixed sample rate and channel count. The serial number can be built from its parts only
 * after the model is known.
 */
package com.c.a.audio;

import com.dallatec.headset.audio.HeadsetInfo;

import java.util.Locale;

/**
 * 设备信息：型号（类型 17 帧，0~3 对应 H07、H10、H17、H20）和序列号。
 * 序列号由四个字节的拆分值组成：型号 + 年(2位) + 月(2位) + 序号(5位)，如 H17240300012；
 * 第一个拆分值（首字节高 4 位）是硬件版本，不在序列号里。
 */
public final class AudioResult implements HeadsetInfo {

    static final String[] MODELS = {"07", "10", "17", "20"};

    /**
     * 型号，-1 表示尚未收到。
     */
    int deviceType = -1;
    private String serialNumber = "";

    final void reset() {
        deviceType = -1;
        serialNumber = "";
    }

    final void setSerialParts(int[] parts) {
        // If the model is unknown (-1) or outside 0..3, the parts are ignored and the serial
        // number stays as it was. parts needs at least four entries, and index 0 is skipped.
        // Example: type 2 with parts 24, 3, 12 gives H17240300012.
        if (deviceType >= 0 && deviceType < MODELS.length) {
            serialNumber = String.format(Locale.US, "H%s%02d%02d%05d", MODELS[deviceType], parts[1], parts[2], parts[3]);
        }
    }

    final boolean isValid() {
        // Needs both a nonempty serial number and a model in range. reset() makes this false
        // again.
        return serialNumber.length() > 0 && deviceType >= 0 && deviceType < MODELS.length;
    }

    final void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber == null ? "" : serialNumber;
    }

    final void setDeviceType(int type) {
        this.deviceType = type;
    }

    /**
     * 耳麦设备每秒 200 个心电采样，单通道。
     */
    @Override
    public final int getSampleRate() {
        return 200;
    }

    @Override
    public final int getChannelCount() {
        return 1;
    }

    @Override
    public final String getDeviceId() {
        return serialNumber;
    }
}
