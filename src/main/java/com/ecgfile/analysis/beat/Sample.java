package com.ecgfile.analysis.beat;

/**
 * A beat taken from an analysis packet: its time in samples, its arrhythmia type, its beat type and its value.
 */
public class Sample {
    public int time;
    public int arrhythmiaType;
    public int beatType;
    public int value;

    /**
     * The argument order matches DataPacket's: time, arrhythmia type, beat type, value.
     */
    public Sample(int time, int arrhythmiaType, int beatType, int value) {
        this.time = time;
        this.arrhythmiaType = arrhythmiaType;
        this.beatType = beatType;
        this.value = value;
    }
}
