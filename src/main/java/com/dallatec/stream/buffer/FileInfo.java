package com.dallatec.stream.buffer;

/**
 * A record file as its listeners see it: the record it belongs to, its base name and its start
 * time.
 */
public class FileInfo {
    public long recordId;
    public String name;
    /**
     * The start time; PackageInfo carries its own startTime beside it.
     */
    public long time;
}
