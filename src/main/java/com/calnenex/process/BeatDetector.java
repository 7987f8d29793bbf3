package com.calnenex.process;

/**
 * 心搏检测类。
 * <p>
 * 封装 JNI 层心搏检测算法：逐点输入心电数据（带 +2048 偏移），检测到心搏时填写
 * beatInfo：[0] 心搏序号，[1] QRS 宽度（采样点，大于 0 表示有心搏），[2] R 波距当前的采样点数，
 * [3] R 波幅度，[4] 形态类型（1 N，2 V，3 S），[5] RR 间期（采样点），[6] 异常心搏类型（正常为 0）；
 * rhythm：[0] 心率，[1] 平均 RR 间期，[2] 心搏数。
 */
public final class BeatDetector {
    private long nativeHandle;
    /**
     * Last rate seen; it stays at its old value after release.
     */
    private int heartRate = 0;

    public BeatDetector(int samplingRate) {
        nativeHandle = SignalProcessor.getInstance().createEcgObject(samplingRate);
    }

    public final void release() {
        if (nativeHandle != 0) {
            SignalProcessor.getInstance().deleteEcgObject(nativeHandle);
            nativeHandle = 0;
        }
    }

    /**
     * beatInfo needs 7 slots and rhythm 3, as listed above.
     */
    public final boolean process(short ecgValue, int[] beatInfo, int[] rhythm) {
        if (nativeHandle == 0) {
            return false;
        }
        boolean beat = SignalProcessor.getInstance().ecgProcessing(nativeHandle, ecgValue, beatInfo, rhythm);
        // Updated on every sample, beat or not, from rhythm[0].
        heartRate = rhythm[0];
        return beat;
    }

    public final int getHeartRate() {
        return heartRate;
    }

    /** 与 getHeartRate 相同 */
    public final int getCurrentRate() {
        return getHeartRate();
    }
}
