package com.dallatec.record;

import java.util.List;

/**
 * What a finished record comes to: its id, its files, how long it ran (seconds) and its size (KB).
 */
public class RecordResult {
    public long id;
    /**
     * Untyped list; its element type is not fixed here.
     */
    public List<?> items;
    public long duration;
    public long size;
}
