package com.dallatec.stream.buffer;

/**
 * 录制回调
 */
public interface RecordCallback extends RecordListener {
}
