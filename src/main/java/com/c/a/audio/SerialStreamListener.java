/*
 * Routes frames decoded while connected into the manager's shared state. Samples go straight to
 * the current listener, the model goes to the result, and each serial byte goes into its slot in
 * the manager's array. Version, signal mode and resistance frames are dropped.
 */
package com.c.a.audio;

/**
 * 已连接时的设备帧：采样交给 AudioListener，型号写入结果，类型 18~21 是序列号的四个字节
 * （依次存入 serialBytes[0..3]）。
 */
final class SerialStreamListener implements StreamListener {

    final HeadsetAudioManager manager;

    SerialStreamListener(HeadsetAudioManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSamples(short[] samples) {
        // The field is read once into a local, so a listener cleared on another thread between the
        // check and the call is not dereferenced as null.
        AudioListener listener = manager.audioListener;
        if (listener != null) {
            listener.onSamples(samples);
        }
    }

    @Override
    public void onModelType(short type) {
        // Stores the raw model code. An out-of-range value is kept and only makes isValid() false.
        manager.result.setDeviceType(type);
    }

    @Override
    public void onSerialByte0(byte value) {
        manager.serialBytes[0] = value;
    }

    @Override
    public void onSerialByte1(byte value) {
        manager.serialBytes[1] = value;
    }

    @Override
    public void onSerialByte2(byte value) {
        manager.serialBytes[2] = value;
    }

    @Override
    public void onSerialByte3(byte value) {
        manager.serialBytes[3] = value;
    }

    @Override
    public void onVersion(String version) {
    }

    @Override
    public void onSignalMode(boolean mode) {
    }

    @Override
    public void onResistance(short value) {
    }
}
