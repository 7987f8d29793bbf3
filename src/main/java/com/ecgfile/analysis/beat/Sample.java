package com.ecgfile.analysis.beat;

/**
 * A beat taken from an analysis packet: its time in samples, its code, its flag and its value.
 */
public class Sample {
    public int time;
    public int code;
    public int flag;
    public int value;

    public Sample(int time, int type, int flag, int value) {
        this.time = time;
        this.code = type;
        this.flag = flag;
        this.value = value;
    }
}
