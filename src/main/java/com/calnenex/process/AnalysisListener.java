package com.calnenex.process;

/**
 * EcgListener 的另一名称：onWave 即 onMotion，onResult 即 onBeat，onStatus 即 onHeartRate。
 */
public interface AnalysisListener extends EcgListener {
    void onWave(double[] sample);

    void onResult(int[] result, int[] warnings);

    void onStatus(int status);

    @Override
    default void onMotion(double[] motion) {
        onWave(motion);
    }

    @Override
    default void onBeat(int[] beatInfo, int[] rhythm) {
        onResult(beatInfo, rhythm);
    }

    @Override
    default void onHeartRate(int heartRate) {
        onStatus(heartRate);
    }
}
