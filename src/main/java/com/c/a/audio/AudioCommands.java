/*
 * Fixed command frames for the headset, plus the mapping of the Recorder start and stop pair onto
 * the two start commands.
 */
package com.c.a.audio;

import com.dallatec.headset.audio.Recorder;

/**
 * 发给设备的命令：三字节帧，类型 16（首字节 0x80），第二字节为命令码，第三字节为校验和。
 * 设备以同一命令码的类型 16 帧应答。主启动让设备进入命令模式（只回应答和查询结果），
 * 副启动让设备开始发送采样；作为 Recorder，start 即副启动，stop 即主启动。
 */
public interface AudioCommands extends Recorder {
    /**
     * The third byte is the sum of the first two. For example, 0x80 + 1 = 0x81. Every frame below
     * follows the same rule, for example 0x80 + 8 = 0x88.
     */
    byte[] START_PRIMARY = {(byte) 0x80, 1, (byte) 0x81};
    byte[] START_SECONDARY = {(byte) 0x80, 2, (byte) 0x82};
    /**
     * 应答后发类型 17 帧（型号）。
     */
    byte[] QUERY_MODEL = {(byte) 0x80, 3, (byte) 0x83};
    /**
     * 应答后发类型 18~21 帧（序列号四个字节）。
     */
    byte[] QUERY_SERIAL = {(byte) 0x80, 4, (byte) 0x84};
    byte[] QUERY_SN_0 = {(byte) 0x80, 5, (byte) 0x85};
    byte[] QUERY_SN_1 = {(byte) 0x80, 6, (byte) 0x86};
    byte[] QUERY_SN_2 = {(byte) 0x80, 7, (byte) 0x87};
    byte[] QUERY_SN_3 = {(byte) 0x80, 8, (byte) 0x88};

    boolean startSecondary();

    boolean startPrimary();

    @Override
    default boolean start() {
        return startSecondary();
    }

    @Override
    default boolean stop() {
        return startPrimary();
    }
}
