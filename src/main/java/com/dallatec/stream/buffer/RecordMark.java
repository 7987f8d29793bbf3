package com.dallatec.stream.buffer;

/**
 * 缓冲区中的位置：包号与槽位
 */
public final class RecordMark {
    /**
     * A negative or zero packet number is not checked here.
     */
    public long packageNum = 0; // 包号
    public int index = 0; // 槽位

    public RecordMark() {
    }

    /**
     * A null argument leaves both fields at 0.
     */
    public RecordMark(RecordMark mark) {
        if (mark != null) {
            this.packageNum = mark.packageNum;
            this.index = mark.index;
        }
    }
}
