package com.dallatec.stream.buffer;

/**
 * 数据流的录制监听器
 */
public interface StreamListener extends RecordCallback {
}
