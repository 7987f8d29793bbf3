/*
 * Routes each decoded frame from the frame parser by its type. While the service is connected,
 * sample and status frames go to the stream listener and command replies go to the command
 * listener. While the start steps are running, a qualifying frame marks the service connected. In
 * states 0 and 1 frames are dropped. It also switches the read loop's keep-alive through the
 * shared keepAliveEnabled flag.
 */
package com.c.a.audio;

import android.util.Log;

import com.headset.sdk.frame.FrameCallback;

/**
 * 帧解析完成后的回调，分发到对应处理逻辑。
 * 根据当前状态（已连接/连接中）和 splitType 来处理采样数据、命令结果或内部状态。
 */
final class AudioDataCallback implements FrameCallback {

    final AudioService owner;

    AudioDataCallback(AudioService owner) {
        this.owner = owner;
    }

    @Override
    public void onFrame(int splitType, short[] data) {
        // Command replies are logged at error level before any state check, so they are logged
        // even when the frame is then dropped.
        if (splitType == 16) {
            Log.e("AudioService", "splitedOne -- type=" + splitType);
        }
        if (data != null) {
            if (owner.isConnected()) {
                // Cleared for every frame and set again only in the sample case, so keep-alive
                // stays on only while the latest frame was sample data.
                owner.keepAliveEnabled = false;   //  先关闭保活
                // A command reply goes to the command listener alone, so it needs no stream listener.
                if (owner.streamListener != null || splitType == 16) {
                    switch (splitType) {
                        case 0:  //  采样数据
                            owner.streamListener.onSamples(data);
                            owner.keepAliveEnabled = true;   //  收到采样数据后开启保活
                            break;
                        case 16: {   //  命令回复
                            CommandListener cb;
                            // The listener is read under the same lock that setCommandListener
                            // uses, and it is called after that lock is released.
                            synchronized (owner.lock) {
                                cb = owner.commandListener;
                            }
                            if (cb != null) {
                                cb.onReply(data[0]);
                            }
                            break;
                        }
                        case 17:
                            owner.streamListener.onModelType(data[0]);
                            break;
                        case 18:
                            owner.streamListener.onSerialByte0((byte) (data[0] & 0xff));
                            break;
                        case 19:
                            owner.streamListener.onSerialByte1((byte) (data[0] & 0xff));
                            break;
                        case 20:
                            owner.streamListener.onSerialByte2((byte) (data[0] & 0xff));
                            break;
                        case 21:
                            owner.streamListener.onSerialByte3((byte) (data[0] & 0xff));
                            break;
                        case 22: {
                            // Example: a byte of 21 (0x15) gives minor 21 % 10 = 1 and major (21 &
                            // 0xf) % 10 = 5, so the listener gets "5.1".
                            int minor = (data[0] & 0xff) % 10;
                            String ver = (data[0] & 0xf) % 10 + "." + minor;
                            owner.streamListener.onVersion(ver);
                            break;
                        }
                        case 23: {
                            // A value of 0 reports true; any other value reports false.
                            boolean mode = true;
                            int val = data[0] & 0xff;
                            if (val != 0) {
                                mode = false;
                            }
                            owner.streamListener.onSignalMode(mode);
                            break;
                        }
                        case 30:
                            owner.streamListener.onResistance(data[0]);
                            break;
                    }

                }
            } else if (owner.isConnecting()) {
                //  连接中，收到数据则标记连接成功
                if (owner.useSecondaryStart) {
                    // With the secondary start sequence any decoded frame counts as success; with
                    // the primary one only a command reply does.
                    owner.onConnected();
                } else {
                    if (splitType == 16) {   //  收到命令回复，认为可以开始正常交互
                        owner.onConnected();
                    }
                }
            }
        }
    }
}
