/*
 * Creates, extends and closes the database row for the current recording, kept in one static
 * currentRecord. createRecord fills a new record marked in progress (status 11) and inserts it.
 * addRecordItem appends a segment and stores it. finishRecord checks the recorder's result and
 * either updates the row as finished (status 12) or deletes it. Each createRecord replaces
 * currentRecord, and only a successful finish clears it.
 */
package com.calnenex.osdk.connection;

import com.dallatec.record.RecordResult;
import com.calnenex.osdk.beans.Record;
import com.calnenex.osdk.beans.RecordItem;
import com.calnenex.osdk.db.RecordStore;
import com.calnenex.osdk.util.AppLogger;
import com.calnenex.osdk.util.DateUtils;
import com.calnenex.osdk.util.SessionStore;

import java.util.ArrayList;
import java.util.UUID;

/**
 * 记录如何生成Record如何存储在DB中<br/>
 * 采集中：开始一条记录，currentRecord开始记录，在数据库保存记录信息,
 * 采集完成：接收完数据之后，更新数据库中的记录
 */
public class RecordManager {
	private static final String TAG = RecordManager.class.getSimpleName();
	private static Record currentRecord;

    /**
     * 开始记录
     */
    protected static Record createRecord() {
        // The device id is the controller device's own serial; DeviceConnector.startRecord reads
        // the id and createRecordTime of the returned record.
        currentRecord = new Record();
		currentRecord.uid = SessionStore.getInstance().getUserId();
        currentRecord.deviceId = DeviceConnector.getEcgController().getDevice().getSerialNumber();
        currentRecord.dataFileStatus = 11; // 采集中
        currentRecord.createRecordTime = DateUtils.formatTime(System.currentTimeMillis() + "");
        currentRecord.fileUniqueId = UUID.randomUUID().toString(); // 单独的数据uid
        currentRecord.duration = "0"; // 采集时间
        currentRecord.size = "0";
		return RecordStore.getInstance().insertRecord(currentRecord);
    }

    /**
     * 记录每段数据
     */
    protected static void addRecordItem(RecordItem item) {
        if (currentRecord != null) {
            if (currentRecord.recordItems == null) {
                currentRecord.recordItems = new ArrayList<RecordItem>();
            }
            currentRecord.recordItems.add(item);
        }
        // The segment is written to the database even when no record is current.
        RecordStore.getInstance().insertRecordItem(item);
    }

    /**
     * 记录保存,结束
     */
    protected static Record finishRecord(RecordResult finishedRecord) {
        Record record = null;
        if (currentRecord != null && finishedRecord != null) {
            // No items, a null first item, or a duration of zero or less deletes the row by
            // finishedRecord.id as a string and keeps currentRecord.
            if (finishedRecord.items == null || finishedRecord.items.isEmpty() || finishedRecord.items.get(0) == null) {
                AppLogger.warn(TAG, "此记录有问题! record.items == null || record.items.get(0) == null");
                // 数据库保存该段记录失败
                // 此处对其处理：数据库中删除
                RecordStore.getInstance().deleteRecord(finishedRecord.id + "");
            }
            // 对合法记录判定，时长是否大于0
            else if (finishedRecord.duration <= 0) {
                AppLogger.warn(TAG, "此记录有问题! record.duration <= 0");
                // 数据库保存该段记录失败
                // 此处对其处理：数据库中删除
                RecordStore.getInstance().deleteRecord(finishedRecord.id + "");
            } else {
                // Stored as strings, so a duration of 30 becomes "30".
                currentRecord.duration = finishedRecord.duration + "";
                currentRecord.dataFileStatus = 12;
                currentRecord.size = String.valueOf(finishedRecord.size);
                // With no segments kept in memory, they are loaded from the database before the
                // update.
                if (currentRecord.recordItems == null || currentRecord.recordItems.size() == 0){
					currentRecord.recordItems = RecordStore.getInstance().queryRecordItems(currentRecord.id);
                }
				RecordStore.getInstance().updateRecord(currentRecord);
				record = currentRecord;
                // Cleared only on success, so later addRecordItem calls just write rows.
                currentRecord = null;
            }
        } else {
            AppLogger.warn(TAG, "此记录有问题! mRecord == null || record == null");
            // 数据库保存该段记录失败
            // 此处对其处理：数据库中删除
            if (finishedRecord != null) {
                RecordStore.getInstance().deleteRecord(finishedRecord.id + "");
            }
        }
		// Null for every failure case.
		return record;
	}


}
