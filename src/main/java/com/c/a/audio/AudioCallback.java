/*
 * Callbacks through which the audio service reports a connection with its settings, a failed
 * connect, or a timeout.
 */
package com.c.a.audio;

import com.headset.sdk.device.AudioSettings;

/**
 * 音频服务连接状态回调。
 */
public interface AudioCallback {
    void onConnected(AudioSettings settings);

    void onConnectFailed();

    void onConnectTimeout();
}
