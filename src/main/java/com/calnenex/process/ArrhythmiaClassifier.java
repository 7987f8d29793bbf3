package com.calnenex.process;

/**
 * 节律分类类。
 * <p>
 * 封装 JNI 层房颤检测算法：由逐搏 RR 间期的不规则程度给出节律编码（见 EcgAnalyzer.ARRHYTHMIA_NAMES，
 * 12 为房颤，0 为无节律异常）。
 */
public final class ArrhythmiaClassifier {
    /**
     * 0 means there is no native object, whether never created or already released.
     */
    private long nativeHandle;

    public ArrhythmiaClassifier(int samplingRate) {
        nativeHandle = SignalProcessor.getInstance().createATFObject(samplingRate);
    }

    /**
     * Safe to call twice, because the handle is zeroed after deleting.
     */
    public final void release() {
        if (nativeHandle != 0) {
            SignalProcessor.getInstance().deleteATFObject(nativeHandle);
            nativeHandle = 0;
        }
    }

    /** 逐点调用；isBeat 为 1 时 rrInterval 为该心搏的 RR 间期。心电值本身不参与分类。 */
    public final int classify(short ecgValue, int isBeat, int rrInterval) {
        // After release, every call reports 0, meaning no rhythm anomaly.
        if (nativeHandle == 0) {
            return 0;
        }
        // ecgValue is not passed on, and the last argument is always 0.
        return SignalProcessor.getInstance().atrialFibrillation(nativeHandle, isBeat, rrInterval, 0);
    }
}
