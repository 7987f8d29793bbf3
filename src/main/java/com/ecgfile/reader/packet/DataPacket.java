package com.ecgfile.reader.packet;

/**
 * One analysis packet of a record file: where the beat lies (samples from the file start), its
 * arrhythmia code, its beat type and its RR interval in ms.
 */
public class DataPacket {
    public int time;
    public int arrhythmiaType;
    public int beatType;
    public int value;

    /**
     * BaseParser passes tag 1, 15, 14 and 4 in this order.
     */
    public DataPacket(int time, int arrhythmiaType, int beatType, int value) {
        this.time = time;
        this.arrhythmiaType = arrhythmiaType;
        this.beatType = beatType;
        this.value = value;
    }
}
