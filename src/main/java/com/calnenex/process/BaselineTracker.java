/*
 * Holds no state; release does nothing, so repeated calls are harmless.
 */
package com.calnenex.process;

/**
 * 基线跟踪类。EcgAnalyzer 按采样率重建它，但从不送入数据，故不持有本地对象。
 */
public final class BaselineTracker {

    public final void release() {
    }
}
