package com.dallatec.data.block;

/**
 * One ECG analysis record as the record file keeps it: where it lies (index, time) and the
 * beat and rhythm figures.
 */
public class EcgAnalysisItem {
    /**
     * Field order matters. PacketWriter.append writes these as tags 1 (index) to 22 (apcCount).
     */
    public int index;
    public int time;
    public int heartRate;
    public int rrInterval;
    public int prInterval;
    public int qrsDuration;
    public int qtInterval;
    public int qtcInterval;
    public int pAxis;
    public int qrsAxis;
    public int tAxis;
    public int stLevel;
    public int rhythmType;
    public int beatType;
    public int arrhythmiaType;
    public int hrvSdnn;
    public int hrvRmssd;
    public int noiseLevel;
    public int signalQuality;
    public int leadOff;
    public int pvcCount;
    public int apcCount;
}
