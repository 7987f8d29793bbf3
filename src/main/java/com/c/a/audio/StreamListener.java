/*
 * Callbacks for each kind of frame the connected device reports: samples, model, the four serial
 * bytes, version, signal mode and resistance.
 */
package com.c.a.audio;

/**
 * 已连接时设备上报的各类帧（类型 0 及 17~23、30）。
 */
public interface StreamListener {
    void onSamples(short[] samples);

    void onModelType(short type);

    void onSerialByte0(byte value);

    void onSerialByte1(byte value);

    void onSerialByte2(byte value);

    void onSerialByte3(byte value);

    void onVersion(String version);

    void onSignalMode(boolean mode);

    void onResistance(short value);
}
