package com.dallatec.data;

import com.dallatec.stream.buffer.PackageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The record that the stream layer writes: where its files go, when it started, how many
 * one-second segments it holds, what the recorder measured, and each hour's file pair.
 */
public class RecordInfo extends com.dallatec.record.RecordInfo {
    public String rootDir;
    public long startTime;
    public int blockCount;
    public String deviceModel;
    public boolean hasEcg;
    public boolean hasAccelerate;
    public boolean hasTemperature;
    public boolean hasThreeAxis;
    public final List<PackageInfo> packages = new ArrayList<PackageInfo>();
    public int sizeKb;

    /**
     * The id and directory are also the record id and path its listeners read, and the packages
     * are its items.
     */
    public RecordInfo(long id, String rootDir) {
        this.id = id;
        // recordId copies id, and path copies rootDir. Later changes to one field are not mirrored
        // in the other.
        this.recordId = id;
        this.rootDir = rootDir;
        this.path = rootDir;
        // items is the same list as packages, so a PackageInfo added to one shows in both.
        this.items = packages;
    }
}
