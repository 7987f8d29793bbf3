/*
 * Decodes three-byte frames, two data bytes and a checksum byte, into short arrays. The top bit of
 * the first byte separates sample frames (type 0) from typed frames 16 to 31, and each type has
 * its own bit layout. AudioDataCallback routes the result by the same type, and parseSerialBytes
 * turns four collected serial bytes into four numbers.
 */
package com.c.a.audio;

import com.headset.sdk.frame.FrameDecoder;

/**
 * 帧解码器，支持多种类型帧解析（采样数据流、命令回复及各类状态值）。
 * 实现了 {@link FrameDecoder} 接口，同时提供静态的序列号解析方法。
 */
public final class HeadsetFrameDecoder implements FrameDecoder {

    /**
     * 解码一帧字节数据，根据 splitType 将数据转换为 short[] 格式。
     * 在解码前验证校验和，不合法则返回 null。
     *
     * @param data 原始字节，自 off 起至少包含两个数据字节和一个校验字节
     * @param off      帧在 data 中的起始偏移
     * @return 解码后的数据数组（若类型不支持或校验失败则返回 null）
     */
    @Override
    public final short[] decode(byte[] data, int off) {
        short[] readDatas = null;
        // A bad checksum, or a type not listed below, decodes to null.
        if (verifyChecksum(data, off)) {
            int splitType = getType(data, off);
            switch (splitType) {
                case 0:  //采样数据流
                    if (verifyChecksum(data, off)) {
                        short[] shortArray = new short[1];
                        for (int i = 0; i <= 0; i++) {
                            // Five bits of the first byte and seven of the second give 0 to 4095,
                            // and subtracting 2048 centres this on -2048 to 2047. Example: 0x10,
                            // 0x00 gives 16 << 7 = 2048, which becomes 0.
                            shortArray[i] = (short) (((data[off + (i * 2)] & 31) << 7) | (data[off + (i * 2) + 1] & 127));
                            shortArray[i] = (short) (shortArray[i] - 2048);
                        }
                        readDatas = shortArray;
                        break;
                    }
                    break;
                case 16:  //命令回复
                    readDatas = new short[]{(short) decodeValue(data[off], data[off + 1])};
                    break;
                case 17:
                    // Only the low 2 bits of the second byte carry the model, 0 to 3.
                    readDatas = new short[]{(short) (data[off + 1] & 3)};
                    break;
                case 18:
                    readDatas = new short[]{(short) (data[off + 1] & 255)};
                    break;
                case 19:
                    readDatas = new short[]{(short) (data[off + 1] & 255)};
                    break;
                case 20:
                    // Serial bytes 2 and 3 keep 7 bits, while bytes 0 and 1 keep all 8.
                    readDatas = new short[]{(short) (data[off + 1] & 127)};
                    break;
                case 21:
                    readDatas = new short[]{(short) (data[off + 1] & 127)};
                    break;
                case 22:
                    readDatas = new short[]{(short) (data[off + 1] & 255)};
                    break;
                case 23:
                    readDatas = new short[]{(short) (data[off + 1] & 255)};
                    break;
                case 30:
                    readDatas = new short[]{(short) decodeValue(data[off], data[off + 1])};
                    break;
            }
        }
        return readDatas;
    }

    /**
     * 提取帧的类型。
     * 首字节最高位为 0 时为数据流（类型 0）；
     * 最高位为 1 时类型为首字节右移 3 位的值；其余情况返回 -1。
     * @return 类型码
     */
    @Override
    public final byte getType(byte[] data, int off) {
        int mainType = (data[off] & 0xFF) >> 7;  //最高位：流或命令
        byte returnType;
        if (mainType == 0) {
            returnType = 0;
        } else if (mainType == 1) {
            // With the top bit set, the first byte is 128 to 255, so the shift gives 16 to 31.
            // Example: 0x80 gives 16 (a command reply), 0x88 gives 17 and 0xF0 gives 30.
            int subType = (data[off] & 0xFF) >> 3;
            returnType = (byte) (subType);
        } else {
            returnType = -1;
        }
        return returnType;
    }

    /**
     * 校验帧的校验和：前两个字节之和的低 8 位应等于帧的第三个字节（和为 0xFF 时按 0xFE 比较）。
     *
     * @return 校验通过返回 true
     */
    private static boolean verifyChecksum(byte[] data, int off) {
        boolean isCheckSumOk = false;
        byte expected = data[off + 2];   // 期望的校验和
        byte sum = 0;
        //计算两字节之和
        for (int i = 0; i < 2; i++) {
            sum = (byte) (sum + (data[i + off] & 255));
        }
        // Example: 0x80 and 0x05 sum to 0x85, which the third byte must equal. 0x80 and 0x7F sum
        // to 0xFF, so the third byte must be 0xFE.
        if (sum == -1) {
            sum = -2;
        }
        if (sum == expected) {
            isCheckSumOk = true;
        } else {
            byte type = data[off + 1];
            new StringBuilder("type=").append(type)
                    .append(",checkSum checkSum=").append(sum & 0xff)
                    .append(",inputSum=").append(expected & 0xff);
            for (int i = 0; i < 2; i++) {
                new StringBuilder("checkSum data[").append(i).append("]=").append(data[off + i] & 0xff);
            }
        }
        return isCheckSumOk;
    }

    /**
     * 从两个字节中解析出 0..511 范围内的无符号数值。
     * 高字节的低 2 位为有效部分，低字节的低 7 位为有效部分。
     *
     * @param high 首字节
     * @param low  次字节
     * @return 解码后的整数值
     */
    private static int decodeValue(byte high, byte low) {
        // Example: 0x81 and 0x05 give (1 << 7) | 5 = 133.
        return ((high & 3) << 7) | (low & 127);
    }

    /**
     * 将收到的四个序列号字节拆分为四个独立的值。
     *
     * @param data 长度至少为 4 的字节数组
     * @return 整型数组，长度为 4
     */
    static int[] parseSerialBytes(byte[] data) {
        // Example: {0x12, 0x34, 0x01, 0x02} gives 1, 20 + 3 = 23, 4 and (1 << 7) | 2 = 130.
        return new int[]{(data[0] & 255) >> 4 & 15,   //第一字节： 高4位 0~15
                ((((data[1] & 255) >> 4) & 15)) + ((data[0] & 15) * 10), //第一字节低4位 * 10 + 第二字节高4位
                data[1] & 15,        //第二字节：低4位  0~15
                ((data[2] & 127) << 7) | (data[3] & 127)   //第三、四字节各取低7位拼成 0~16383
        };
    }
}
