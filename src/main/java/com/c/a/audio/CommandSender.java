/*
 * Wraps one command frame and writes it through the manager's audio service.
 */
package com.c.a.audio;

import java.io.IOException;

/**
 * 把一条命令交给音频服务发送。
 */
final class CommandSender {

    final HeadsetAudioManager manager;
    final byte[] command;

    CommandSender(HeadsetAudioManager manager, byte[] command) {
        this.manager = manager;
        this.command = command;
    }

    final void send() {
        // A write error is only printed, so callers never see send() fail.
        try {
            manager.audioService.sendBytes(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
