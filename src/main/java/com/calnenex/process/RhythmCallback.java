package com.calnenex.process;

/**
 * 逐搏节律回调，收到每个心搏的宽度和位置（毫秒）。EcgAnalyzer 从不创建它，Callback 也没有被调用的方法，
 * 故这里只有 EcgAnalyzer 调用的成员。
 */
public final class RhythmCallback {

    public interface Callback {
    }

    /**
     * Does nothing; both width and position are ignored.
     */
    public final void onBeat(long widthMs, long beatPosMs) {
    }

    public final void release() {
    }
}
