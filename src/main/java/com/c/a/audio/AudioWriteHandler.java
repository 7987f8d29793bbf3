/*
 * Writes each queued byte array to the service's output stream on this handler's Looper thread, so
 * callers of sendBytes do not wait.
 */
package com.c.a.audio;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;

/**
 * 写线程，安全地向输出流写入数据。
 * 通过 Handler 的消息队列实现线程隔离，避免阻塞调用方。
 */
final class AudioWriteHandler extends Handler {

    final AudioService owner;

    AudioWriteHandler(AudioService owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        // Every message is treated as a send; its what code is not checked.
        byte[] data = (byte[]) msg.obj;
        try {
            owner.outputStream.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
