/*
 * Wraps one native baseline-removal object per instance, created for the given sampling rate and
 * freed by release.
 */
package com.calnenex.process;

/**
 * 基线滤波类。
 * <p>
 * 封装 JNI 层基线去除算法：逐点输入，输出半个窗口（0.5 秒）之前的点减去一秒窗口的均值。
 */
public final class WaveFilter {
    private long nativeHandle;

    public WaveFilter(int samplingRate) {
        nativeHandle = SignalProcessor.getInstance().createBastlineObject(samplingRate);
    }

    public final void release() {
        // Zeroing the handle makes a second release harmless.
        if (nativeHandle != 0) {
            SignalProcessor.getInstance().deleteBastlineObject(nativeHandle);
            nativeHandle = 0;
        }
    }

    /** 窗口未满时返回 false；否则 out[0] 为去除基线后的值。 */
    public final boolean filter(int value, int[] out) {
        // After release, returns false without touching out.
        return nativeHandle != 0 && SignalProcessor.getInstance().deletBastline(nativeHandle, value, out) > 0;
    }
}
