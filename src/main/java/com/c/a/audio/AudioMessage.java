package com.c.a.audio;

/**
 * 耳机插拔消息：what 为 HEADSET_STATE，arg1 为插入或拔出（与 MessageCodes.connectState* 相同的值）。
 */
final class AudioMessage {
    /**
     * Arg1 values must stay equal to the MessageCodes.connectState* values.
     */
    static final int HEADSET_STATE = 1002;
    static final int HEADSET_PLUGGED = 1;
    static final int HEADSET_UNPLUGGED = 2;
}
