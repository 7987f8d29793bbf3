/*
 * SQLite store of ECG records and their data-file items, shared through one helper. Records go to
 * table record, with the new row id copied back into Record.id; items go to record_item, linked by
 * recordId as text. Each public method except queryRecordItems is synchronized on the instance,
 * and reads build fresh objects from cursors.
 */
package com.calnenex.osdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calnenex.osdk.EcgOpenApi;
import com.calnenex.osdk.beans.Record;
import com.calnenex.osdk.beans.RecordItem;

import java.util.ArrayList;

/**
 * 记录数据库（SQLite）：记录表 record 及其数据文件表 record_item
 */
public class RecordStore extends SQLiteOpenHelper {
    /**
     * Read order for queryRecords: its cursor indexes 0 to 12 depend on this exact order, so a new
     * column must be added in both places.
     */
    private static final String[] RECORD_COLUMNS = {"id", "uid", "deviceId", "dataFileStatus", "createRecordTime",
            "fileUniqueId", "duration", "size", "md5", "serverFileId", "averageHeartRate", "normalRange",
            "suspectedRisk"};
    /**
     * Replaced by getInstance when the OSDK context changes; guarded by getInstance's class lock.
     */
    private static RecordStore instance;
    /**
     * Compared by reference in getInstance to detect a new context.
     */
    private final Context context;

    private RecordStore(Context context) {
        // File osdk_record.db at schema version 1; raising the version makes SQLiteOpenHelper call
        // onUpgrade on existing files.
        super(context, "osdk_record.db", null, 1);
        this.context = context;
    }

    /**
     * 数据库随 OSDK 的 Context；重新初始化换了 Context 时重新打开
     */
    public static synchronized RecordStore getInstance() {
        Context context = EcgOpenApi.getInstance().getContext();
        // Created on the first call even if the context is null; later, only a non-null context
        // different from the held one replaces the helper.
        if (instance == null || (context != null && context != instance.context)) {
            instance = new RecordStore(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created; statistics columns are TEXT, matching
        // Record's String fields.
        db.execSQL("CREATE TABLE record (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, deviceId TEXT,"
                + " dataFileStatus INTEGER, createRecordTime TEXT, fileUniqueId TEXT, duration TEXT, size TEXT,"
                + " md5 TEXT, serverFileId TEXT, averageHeartRate TEXT, normalRange TEXT, suspectedRisk TEXT)");
        db.execSQL("CREATE TABLE record_item (id INTEGER PRIMARY KEY AUTOINCREMENT, recordId TEXT, fileName TEXT,"
                + " fileTime TEXT, fileNum INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 保存新记录
     *
     * @return 该记录，id 为数据库中的 id
     */
    public synchronized Record insertRecord(Record record) {
        // values omits id, so AUTOINCREMENT assigns it; insert returns that row id, or -1 if the
        // insert fails, and the passed record itself is changed and returned.
        record.id = String.valueOf(getWritableDatabase().insert("record", null, values(record)));
        return record;
    }

    public synchronized void updateRecord(Record record) {
        // Rewrites every column but id from the object; an id matching no row changes nothing.
        getWritableDatabase().update("record", values(record), "id = ?", new String[]{record.id});
    }

    /**
     * 删除记录及其数据文件项
     */
    public synchronized void deleteRecord(String id) {
        SQLiteDatabase db = getWritableDatabase();
        // Items go first, then the record row; an unknown id deletes nothing from either table.
        db.delete("record_item", "recordId = ?", new String[]{id});
        db.delete("record", "id = ?", new String[]{id});
    }

    /** 全部记录，早的在前 */
    public synchronized ArrayList<Record> getRecords() {
        // A null selection returns every row; ordering by id gives insert order.
        return queryRecords(null, null);
    }

    /** 该用户的全部记录，早的在前 */
    public synchronized ArrayList<Record> getUserRecords(String uid) {
        return queryRecords("uid = ?", new String[]{uid});
    }

    /**
     * No check that the record exists or that fileNum is new, so a repeated call adds a duplicate
     * row.
     */
    public synchronized void insertRecordItem(RecordItem item) {
        ContentValues v = new ContentValues();
        v.put("recordId", item.recordId);
        v.put("fileName", item.fileName);
        v.put("fileTime", item.fileTime);
        v.put("fileNum", item.fileNum);
        getWritableDatabase().insert("record_item", null, v);
    }

    /** 记录的数据文件项，按文件序号 */
    public synchronized ArrayList<RecordItem> getRecordItems(String recordId) {
        ArrayList<RecordItem> items = new ArrayList<RecordItem>();
        // Sorted by fileNum ascending; try-with-resources closes the cursor even when reading
        // throws.
        try (Cursor c = getReadableDatabase().query("record_item", new String[]{"recordId", "fileName", "fileTime",
                "fileNum"}, "recordId = ?", new String[]{recordId}, null, null, "fileNum")) {
            while (c.moveToNext()) {
                RecordItem item = new RecordItem();
                item.recordId = c.getString(0);
                item.fileName = c.getString(1);
                item.fileTime = c.getString(2);
                item.fileNum = c.getInt(3);
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Not synchronized itself; the lock is taken in getRecordItems.
     */
    public ArrayList<RecordItem> queryRecordItems(String recordId) {
        return getRecordItems(recordId);
    }

    /**
     * Shared reader for both record queries, called with the lock held; an empty result gives an
     * empty list, never null.
     */
    private ArrayList<Record> queryRecords(String selection, String[] args) {
        ArrayList<Record> records = new ArrayList<Record>();
        try (Cursor c = getReadableDatabase().query("record", RECORD_COLUMNS, selection, args, null, null, "id")) {
            while (c.moveToNext()) {
                Record r = new Record();
                r.id = c.getString(0);
                r.uid = c.getString(1);
                r.deviceId = c.getString(2);
                r.dataFileStatus = c.getInt(3);
                r.createRecordTime = c.getString(4);
                r.fileUniqueId = c.getString(5);
                r.duration = c.getString(6);
                r.size = c.getString(7);
                r.md5 = c.getString(8);
                r.serverFileId = c.getString(9);
                r.averageHeartRate = c.getString(10);
                r.normalRange = c.getString(11);
                r.suspectedRisk = c.getString(12);
                records.add(r);
            }
        }
        return records;
    }

    /**
     * Every column but id, so inserts let SQLite assign it and updates never change it;
     * recordItems is not written.
     */
    private static ContentValues values(Record r) {
        ContentValues v = new ContentValues();
        v.put("uid", r.uid);
        v.put("deviceId", r.deviceId);
        v.put("dataFileStatus", r.dataFileStatus);
        v.put("createRecordTime", r.createRecordTime);
        v.put("fileUniqueId", r.fileUniqueId);
        v.put("duration", r.duration);
        v.put("size", r.size);
        v.put("md5", r.md5);
        v.put("serverFileId", r.serverFileId);
        v.put("averageHeartRate", r.averageHeartRate);
        v.put("normalRange", r.normalRange);
        v.put("suspectedRisk", r.suspectedRisk);
        return v;
    }
}
