package com.calnenex.process;

/**
 * EcgAnalyzer 的引擎事件监听器：运动结果、心搏与节律、心率变化。
 */
public interface EcgListener {
    /** 运动检测结果，double[6]，[0] 为运动状态（1 运动，0 静止） */
    void onMotion(double[] motion);

    /** 心搏：beatInfo[7] 为心搏信息，rhythm[3] 为节律（[0] 为 1 时 [1] 为节律编码） */
    void onBeat(int[] beatInfo, int[] rhythm);

    /** 心率变化 */
    void onHeartRate(int heartRate);
}
