package com.dallatec.data;

/**
 * One entry of a record file's type list: the data type code and how its values are stored.
 */
public class TypeInfo {
    public byte type;
    public byte waveform;
    public byte offset;
    public byte resolution;
    public byte precision;
    /** Rate code: ECG 100→0, 128→1, 200→2, 256→3, 500→4; acceleration 5→1, 25→2, 50→3. */
    public byte sampleRate;
    /** Layout of an ECG block's samples; 0 is 16-bit values. */
    public byte format;
}
