package com.dallatec.stream.buffer;

/**
 * 数据包存储
 */
public interface PacketStore {
}
