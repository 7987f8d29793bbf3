package com.galrizo.report.model;

/**
 * What a beat reports back: its types, where it starts and the arrhythmia type it came with.
 */
public class BeatFeedback {
    public int rhythmType;
    public int shape;
    public int beatType;
    /**
     * This is an int, while BeatInfo keeps its indexes as long.
     */
    public int startIndex;
    public short arrhythmiaType;
}
