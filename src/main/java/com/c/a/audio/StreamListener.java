package com.c.a.audio;

/**
 * 已连接时设备上报的各类帧（类型 0 及 17~23、30）。
 */
public interface StreamListener {
    void onSamples(short[] samples);

    void onModelType(short type);

    void onBatteryLevel(byte value);

    void onBatteryVoltage(byte value);

    void onChargingState(byte value);

    void onCpuState(byte value);

    void onVersion(String version);

    void onSignalMode(boolean mode);

    void onResistance(short value);
}
