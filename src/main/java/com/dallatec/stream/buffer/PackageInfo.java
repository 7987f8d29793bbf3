package com.dallatec.stream.buffer;

import java.util.ArrayList;

/**
 * One hour's file pair of a record: its base name, start time, segments, size in bytes and the
 * paths of the data and trend files.
 */
public class PackageInfo extends FileInfo {
    public String fileName;
    public int segmentCount;
    public long startTime;
    public long size;
    /**
     * Final and made here, so paths are added to it and it is never replaced.
     */
    public final ArrayList<String> files = new ArrayList<String>();
}
