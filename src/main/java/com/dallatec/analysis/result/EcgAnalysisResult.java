package com.dallatec.analysis.result;

import com.dallatec.data.block.EcgAnalysisItem;

/**
 * The ECG analysis payload (ring-buffer type 23) with its record item.
 */
public class EcgAnalysisResult {
    /**
     * Each result gets its own item, so it is never null after construction.
     */
    public EcgAnalysisItem item = new EcgAnalysisItem();
}
