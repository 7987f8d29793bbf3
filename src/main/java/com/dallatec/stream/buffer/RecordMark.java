package com.dallatec.stream.buffer;

/**
 * 测试标记
 */
public final class RecordMark {
    /**
     * A negative or zero timestamp is not checked here.
     */
    public long timestamp = 0; // 时间戳
    public int sequence = 0; // 计数

    public RecordMark() {
    }

    /**
     * A null argument leaves both fields at 0.
     */
    public RecordMark(RecordMark mark) {
        if (mark != null) {
            this.timestamp = mark.timestamp;
            this.sequence = mark.sequence;
        }
    }
}
