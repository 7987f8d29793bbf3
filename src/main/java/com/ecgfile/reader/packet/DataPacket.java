package com.ecgfile.reader.packet;

/**
 * One analysis packet of a record file: where the beat lies (samples from the file start), its
 * arrhythmia code, its beat type and its RR interval in ms.
 */
public class DataPacket {
    public int time;
    public int type;
    public int flag;
    public int value;

    public DataPacket(int time, int type, int flag, int value) {
        this.time = time;
        this.type = type;
        this.flag = flag;
        this.value = value;
    }
}
