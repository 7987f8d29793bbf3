/*
 * Plain holder for one record_item row: a data file that belongs to a record.
 */
package com.calnenex.osdk.beans;

/**
 * 记录中的一段数据文件
 */
public class RecordItem {
    public String recordId;
    public String fileName;
    public String fileTime;
    public int fileNum;
}
