/*
 * Receives the value carried by the reply frame to a sent command.
 */
package com.c.a.audio;

/**
 * 命令回复（类型 16 帧）监听。
 */
public interface CommandListener {
    void onReply(short value);
}
