/*
 * Eager singleton whose update passes the record to updateRecord on the store in the db package.
 * Record updates from this side therefore go through that one store.
 */
package com.calnenex.osdk.storage;

import com.calnenex.osdk.beans.Record;

/**
 * 上传线程使用的记录仓库，同 {@link com.calnenex.osdk.db.RecordStore}
 */
public class RecordStore {
    private static final RecordStore instance = new RecordStore();

    private RecordStore() {
    }

    public static RecordStore getInstance() {
        return instance;
    }

    public void update(Record record) {
        com.calnenex.osdk.db.RecordStore.getInstance().updateRecord(record);
    }
}
