/*
 * Turns audio-service connection events into messages on the manager's handler, and drops them
 * while that handler is null. On connect it posts the on state with the headset port. A worker
 * thread then reads device info unless it is already valid, starts sampling, informs the listener,
 * and posts whether the info was obtained.
 */
package com.c.a.audio;

import android.os.Handler;

import com.dallatec.comm.port.PortInfo;
import com.dallatec.headset.audio.MessageCodes;
import com.headset.sdk.device.AudioSettings;

/**
 * 音频服务状态转成 Handler 消息。连接后在工作线程读取设备信息（快速启动时已知则跳过），
 * 开始采样，再报告设备信息是否取得。
 */
final class AudioStatusCallback implements AudioCallback {

    final HeadsetAudioManager manager;

    AudioStatusCallback(HeadsetAudioManager manager) {
        this.manager = manager;
    }

    @Override
    public void onConnected(AudioSettings settings) {
        // 连接消息带上端口：耳机口（设备代码 200000）
        Handler handler = manager.handler;
        if (handler != null) {
            handler.obtainMessage(MessageCodes.audioStateMessage, MessageCodes.audioStateOn, 0,
                    new PortInfo(0, "headset", 200000)).sendToTarget();
        }
        // 命令要等应答，不能在主线程（写 Handler 所在线程）上等
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This short-circuits. A valid cached result skips fetchAll. If fetching fails,
                // start() is never called and ok is false.
                boolean ok = (manager.result.isValid() || manager.fetchAll()) && manager.start();
                AudioListener listener = manager.audioListener;
                // The listener is told only on success. A failure produces just the failed
                // message.
                if (ok && listener != null) {
                    listener.onDeviceInfo(manager.result);
                }
                post(MessageCodes.deviceInfoMessage, ok ? MessageCodes.deviceInfoReceived : MessageCodes.deviceInfoFailed);
            }
        }, "YK-HeadsetInfo").start();
    }

    @Override
    public void onConnectFailed() {
        manager.result.reset();  // 断开后再插入的设备要重新读取型号和序列号
        post(MessageCodes.audioStateMessage, MessageCodes.audioStateOff);
    }

    @Override
    public void onConnectTimeout() {
        // A timeout keeps the cached device info, unlike a failed connect, which clears it.
        post(MessageCodes.audioStateMessage, MessageCodes.audioStateError);
    }

    private void post(int what, int arg1) {
        Handler handler = manager.handler;
        if (handler != null) {
            handler.obtainMessage(what, arg1, 0).sendToTarget();
        }
    }
}
