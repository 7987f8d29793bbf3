package com.dallatec.record;

/**
 * A record as its listeners see it: the record id and the directory its files go to.
 */
public class RecordInfo extends RecordResult {
    /**
     * recordId is a field of its own, separate from the inherited id.
     */
    public long recordId;
    public String path;
}
