/*
 * Keeps a reference to its EcgAnalyzer and implements the empty Callback interface without adding
 * any method.
 */
package com.calnenex.process;

/**
 * EcgAnalyzer 的 RhythmCallback.Callback；EcgAnalyzer 创建它但没有交给任何对象。
 */
final class CallbackAdapter implements RhythmCallback.Callback {
    private final EcgAnalyzer analyzer;

    CallbackAdapter(EcgAnalyzer analyzer) {
        this.analyzer = analyzer;
    }
}
