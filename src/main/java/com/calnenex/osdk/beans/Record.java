/*
 * Plain mutable holder for one ECG record, with public fields matching the record table's columns
 * plus a list of data-file items.
 */
package com.calnenex.osdk.beans;

import java.util.ArrayList;

/**
 * 一次心电记录（数据库一行）
 * <p>
 * dataFileStatus：11 采集中，12 采集完成未上传，41 已上传，42 上传失败，43 作废待删除
 */
public class Record {
    /**
     * Row id as text; RecordStore sets it from the insert result and uses it as the key for
     * updates and deletes.
     */
    public String id;
    public String uid;
    public String deviceId;
    public int dataFileStatus;
    public String createRecordTime;
    public String fileUniqueId;
    public String duration;
    public String size;
    public String md5;
    public String serverFileId;
    public String averageHeartRate;
    public String normalRange;
    public String suspectedRisk;
    /**
     * Not part of the record table's column mapping; items are stored in record_item, keyed by
     * recordId.
     */
    public ArrayList<RecordItem> recordItems;

    @Override
    public String toString() {
        return "Record{id=" + id + ", uid=" + uid + ", deviceId=" + deviceId + ", status=" + dataFileStatus
                + ", createRecordTime=" + createRecordTime + ", fileUniqueId=" + fileUniqueId
                + ", duration=" + duration + ", size=" + size + ", md5=" + md5 + ", serverFileId=" + serverFileId
                + ", averageHeartRate=" + averageHeartRate + ", normalRange=" + normalRange
                + ", suspectedRisk=" + suspectedRisk + "}";
    }
}
