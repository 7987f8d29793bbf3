/*
 * A Handler bound to the main looper. It keeps its manager but handles no messages itself.
 */
package com.c.a.audio;

import android.os.Handler;
import android.os.Looper;

/**
 * 音量处理 Handler（主线程）；当前没有消息发给它。
 */
final class VolumeHandler extends Handler {

    final HeadsetAudioManager manager;

    VolumeHandler(HeadsetAudioManager manager) {
        super(Looper.getMainLooper());
        this.manager = manager;
    }
}
