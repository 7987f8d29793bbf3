/*
 * Turns the recording lifecycle events from the stream buffer into RecordManager entries,
 * DeviceConnector recording flags and calls on an optional RecordCallback. onRecordStart resets
 * the shared static file counter and start time and raises both flags. onFileCreated then appends
 * one numbered RecordItem per file. onRecordEnd or onRecordError lowers the flags and clears the
 * start time. A normal end finishes the Record in RecordManager and hands it to a new RecordWriter
 * that is started from here.
 */
package com.calnenex.osdk.connection;

import com.dallatec.record.RecordInfo;
import com.dallatec.stream.buffer.FileInfo;
import com.dallatec.stream.buffer.StreamListener;
import com.calnenex.osdk.EcgOpenApiCallback;
import com.calnenex.osdk.beans.CollectErr;
import com.calnenex.osdk.beans.Record;
import com.calnenex.osdk.beans.RecordItem;
import com.calnenex.osdk.util.AppLogger;
import com.calnenex.osdk.util.DateUtils;
import com.calnenex.osdk.util.ExceptionFormatter;

public class RecordStreamListener implements StreamListener {

    private static final String logTag = RecordStreamListener.class.getSimpleName();

    EcgOpenApiCallback.RecordCallback    recordCallback;

    private static RecordStreamListener instance;

    // 文件计数
    private static int fileIndex = 0;

    // 单次测量的开始时间
    private static long recordStartTime = 0;

    // use singleton pattern, get access through this function only.
    protected static RecordStreamListener getInstance() {
        // The null test outside the lock skips locking once the instance exists; the second test
        // inside the lock makes two threads that both passed the first test create only one
        // instance.
        if (instance == null) {
            synchronized (RecordStreamListener.class) {
                if (instance == null) {
                    instance = new RecordStreamListener();
                }
            }
        }
        return instance;
    }

    private RecordStreamListener() {
    }

    /**
     * The callback may stay null; every use below checks for null first, so events still update
     * state when nobody listens.
     */
    protected final void setRecordCallback(EcgOpenApiCallback.RecordCallback callback) {
        this.recordCallback = callback;
    }

    @Override
    public final void onRecordStart(RecordInfo record) {
        if (record != null) {
            AppLogger.info(logTag, "开始记录 recordId：" + record.recordId + "  path  " + record.path);
        } else {
            AppLogger.debug(logTag, "开始记录 错误：record = null");
        }

        // Resetting the counter here makes the first file of each recording get fileNum 0 and be
        // the one that receives a fileTime.
        fileIndex = 0;
        recordStartTime = System.currentTimeMillis();// 开始测量数据时重置

        // A null record is reported with an empty string as its id.
        if (recordCallback != null)
            recordCallback.recordStart(record == null ? "" : record.recordId + "");

        EcgDataReceiver.getInstance().resetCounters();
        DeviceConnector.setRecording(true);
        DeviceConnector.setRecordReady(true);
    }

    @Override
    public final void onFileCreated(FileInfo info) {
        if (info != null) {
            AppLogger.debug(logTag, "创建文件 recordId：" + info.recordId + ",name:" + info.name);
            RecordItem item = new RecordItem();
            // Only the first file of a recording gets fileTime; for three files, items get fileNum
            // 0, 1 and 2 and only item 0 has a time.
            if (fileIndex == 0) {
                item.fileTime = DateUtils.formatFileTime(info.time + "");
            }
            item.recordId = info.recordId + "";
            item.fileName = info.name;
            // The post-increment stores the current count in the item and then advances it for the
            // next file.
            item.fileNum = fileIndex++;
            RecordManager.addRecordItem(item);
        } else {
            AppLogger.debug(logTag, "创建文件 错误：file = null");
        }

    }

    @Override
    public final void onFileClosed(FileInfo info) {
        if (info != null) {
            AppLogger.debug(logTag, "关闭文件 recordId：" + info.recordId + ",name:" + info.name);
        }
    }

    @Override
    public final void onRecordEnd(RecordInfo record) {
        // The time and flags are cleared before the null test, so they are reset even when the
        // record is null.
        recordStartTime = 0;
        DeviceConnector.setRecording(false);
        DeviceConnector.setRecordReady(false);
        if (record != null) {
            AppLogger.debug(logTag, "结束记录 recordId：" + record.recordId + "  path  " + record.path);

            // 改变状态
            Record fileRecord = RecordManager.finishRecord(record);

            // recordEnd is called after finishRecord has changed the record's state and before the
            // writer starts.
            if (recordCallback != null) recordCallback.recordEnd(record.recordId + "");

            // 启动写入线程
            RecordWriter recordWriter = new RecordWriter(this, fileRecord, record);
            // The writer gets this listener, the finished Record and the raw RecordInfo, and
            // start() runs it apart from this callback.
            recordWriter.start();
        } else {
            AppLogger.debug(logTag, "结束记录错误 fileRecord = null");
            // Without a record the caller still gets recordEnd, then recordStatistics with null
            // and zero values.
            if (recordCallback != null) {
                recordCallback.recordEnd(null);
                recordCallback.recordStatistics(null, 0, null, null, 0);
            }
        }
        // flush pending log output.
        AppLogger.flush();
    }

    @Override
    public final void onRecordError(Exception e) {
        // The error is logged and flushed before any state changes.
        AppLogger.error(logTag, ExceptionFormatter.format(e));
        AppLogger.flush();
        recordStartTime = 0;
        DeviceConnector.setRecording(false);
        DeviceConnector.setRecordReady(false);

        // Errors go out through startFailed with a fixed CollectErr code, and recordEnd is not
        // called on this path.
        if (recordCallback != null)
            recordCallback.startFailed(new CollectErr(10011,
                    "RecordError()"));
    }
}
