/*
 * Wraps one native motion-analysis object, created from the sample rate and the user's height,
 * weight and age. The object is identified by a handle from SignalProcessor. process forwards each
 * accelerometer reading to the native object until release deletes it.
 */
package com.calnenex.process;

/**
 * 运动数据处理类。
 * <p>
 * 封装 JNI 层运动检测算法，接收三轴加速度数据，检测运动状态。
 * 提供 {@link #process(int, int, int, double[])} 方法进行运动分析。
 *
 */
public final class MotionProcessor {
    private long nativeHandle;
    private int sampleRate = 0;
    private int heightCm = 175;
    private int weightKg = 60;
    private int ageYears = 60;

    public MotionProcessor(int samplingRate, int userHeight, int userWeight, int userAge) {
        sampleRate = samplingRate;
        heightCm = userHeight;
        weightKg = userWeight;
        ageYears = userAge;

        // In a newly built object the handle is still 0, so this deletes nothing and the create
        // call below always runs.
        releaseNative();
        if (nativeHandle == 0) {
            nativeHandle = SignalProcessor.getInstance().createMotionObject(sampleRate, heightCm, weightKg, ageYears);
        }
    }

    private void releaseNative() {
        // Zeroing the handle makes a second release a no-op and makes process return false
        // afterwards.
        if (nativeHandle != 0) {
            SignalProcessor.getInstance().deleteMotionObject(nativeHandle);
            nativeHandle = 0;
        }
    }

    public final void release() {
        releaseNative();
    }

    /**
     * The native call writes its results into motionData, so the caller supplies the array;
     * EcgAnalyzer passes six elements.
     */
    public final boolean process(int longitudinal, int lateral, int vertical, double[] motionData) {
        if (nativeHandle != 0) {
            return SignalProcessor.getInstance().accProcessing(nativeHandle, longitudinal, lateral, vertical, motionData);
        }
        return false;
    }
}
