package com.dallatec.analysis.model;

import com.dallatec.analysis.result.EcgAnalysisResult;
import com.dallatec.data.block.EcgAnalysisItem;

/**
 * One beat's analysis as the detector reports it: the heart rate, the RR interval (in samples as
 * reported) and whether a rhythm warning came with it. It is the same type-23 payload that the
 * record reader writes; detail is its record item.
 */
public class AnalysisResult extends EcgAnalysisResult {
    public int heartRate;
    public int interval;
    public boolean alarm;
    /**
     * Set at construction to the same object as item; reassigning item later does not change
     * detail.
     */
    public final EcgAnalysisItem detail = item;
}
