package com.calnenex.process;

/**
 * 统计收集类。EcgAnalyzer 只会释放它，从不创建，故没有状态。
 */
public final class StatsCollector {

    /**
     * Does nothing; there is no state to release.
     */
    public final void release() {
    }
}
