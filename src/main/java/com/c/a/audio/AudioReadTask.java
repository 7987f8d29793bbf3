/*
 * Runs the read loop for one AudioService. It reads device bytes, feeds them to the frame parser,
 * which reports decoded frames to AudioDataCallback, and sends keep-alive packets while connected.
 * While connecting, it drives the start-step machine through checkConnectTimeout. Each pass is
 * paced to readIntervalMs, and the loop lasts only while the service is running and this thread is
 * still its readThread.
 */
package com.c.a.audio;

import java.io.IOException;

/**
 * 音频读取后台线程核心逻辑。
 * 持续读取输入流字节，解析帧数据并分发，同时管理连接超时和保活包。
 */
final class AudioReadTask implements Runnable {

    final AudioService owner;

    AudioReadTask(AudioService owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        owner.bytesReceived = 0l;
        byte[] readBuffer = new byte[1024];
        while (owner.running && owner.readThread == Thread.currentThread()) {
            long loopStart = System.currentTimeMillis();
            try {
                int bytesRead = owner.inputStream.read(readBuffer);
                if (bytesRead > 0) {
                    // Only the bytesRead valid bytes are copied, because readBuffer is reused on
                    // the next pass.
                    byte[] dataCopy = new byte[bytesRead];
                    System.arraycopy(readBuffer, 0, dataCopy, 0, bytesRead);
                    owner.bytesReceived += bytesRead;
                    owner.frameParser.feed(dataCopy, bytesRead);
                }
                long nowAfterRead = System.currentTimeMillis();
                // startTime is rolled forward once a second has passed; nothing else in this loop
                // reads it.
                if ((nowAfterRead - startTime) / 1000.0F > 1.0F) {
                    startTime = nowAfterRead;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (owner.running) {
                if (owner.isConnected()) {
                    // At most one keep-alive is queued every 500 ms, and only while the last frame
                    // seen was sample data.
                    if (owner.keepAliveEnabled && System.currentTimeMillis() - owner.lastKeepAliveTime >= 500l) {
                        try {
                            owner.sendBytes(null);   // 发送空包保活
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        owner.lastKeepAliveTime = System.currentTimeMillis();
                    }
                } else if (owner.isConnecting()) {
                    owner.checkConnectTimeout();
                }
            }

            if (owner.running) {
                long elapsed = System.currentTimeMillis() - loopStart;
                // Pads each pass to readIntervalMs. With the default 50 ms, a pass that took 20 ms
                // sleeps 30 ms, and one that took 60 ms does not sleep at all.
                long sleepTime = owner.readIntervalMs - elapsed;
                if (sleepTime <= 0l) {
                    sleepTime = 0;
                }
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // The loop has exited because running is false or a later start() made a new thread.
        // Only the current thread cleans up, resetting the state to 0 without calling back, so a
        // replaced one leaves the new start's controller and state alone.
        synchronized (owner) {
            if (owner.readThread == Thread.currentThread()) {
                owner.deviceController.stop();
                owner.state = 0;
                owner.readIndex = 0;   //  重置读取索引
            }
        }
    }
}
