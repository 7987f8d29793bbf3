package com.galrizo.data.beat;

import com.galrizo.report.model.BeatFeedback;

/**
 * One detected beat: where it starts and ends in samples, its parameters and what the annotator
 * made of it. params holds [1] beat number, [2] QRS width in samples, [3] RR interval in samples,
 * [6] R amplitude, [21] morphology type, [24] beat type code.
 */
public class BeatInfo {
    public long startIndex;
    public long endIndex;
    /**
     * Indexes 0 to 24. The constructor fills 1, 2, 3 and 24; the rest stay 0.
     */
    public short[] params = new short[25];
    public short rangeFlag;
    public boolean valid;
    public BeatFeedback feedback;
    public int rhythmType;
    public int shape;
    /**
     * feedback stays null until it is set.
     */
    public int beatType;

    public BeatInfo(long startIndex, long endIndex, short beatNumber, short qrsWidth, short rrInterval,
                    short beatTypeCode) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        params[1] = beatNumber;
        params[2] = qrsWidth;
        params[3] = rrInterval;
        params[24] = beatTypeCode;
    }
}
