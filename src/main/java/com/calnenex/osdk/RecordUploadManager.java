/*
 * Uploads saved ECG records to the server in the background and stores the outcome of each
 * attempt. uploadRecord filters and deduplicates records by fileUniqueId and wakes the upload
 * thread. That thread merges new records into its queue, and on each pass with network, no
 * recording in progress and a non-empty queue it calls doUpload for every queued record. doUpload
 * builds the request, sets the status and server id on success, then saves the record and
 * broadcasts "RecordUploadComplete". Records whose status ends as 41 or 43 leave the queue; all
 * others are retried on later passes. checkUnuploadedRecords starts a recovery thread when a user
 * is logged in and no recording is running.
 */
package com.calnenex.osdk;

import android.content.Intent;
import android.text.TextUtils;

import com.calnenex.osdk.beans.Record;
import com.calnenex.osdk.connection.DeviceConnector;
import com.calnenex.osdk.net.http.client.ApiClient;
import com.calnenex.osdk.net.http.request.UploadRequest;
import com.calnenex.osdk.net.http.response.ResponseHandler;
import com.calnenex.osdk.net.http.response.UploadResponse;
import com.calnenex.osdk.storage.RecordStore;
import com.calnenex.osdk.util.AppLogger;
import com.calnenex.osdk.util.DurationUtils;
import com.calnenex.osdk.util.ExceptionFormatter;
import com.calnenex.osdk.util.LogConfig;
import com.calnenex.osdk.util.RecordFiles;
import com.calnenex.osdk.util.SessionStore;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Queues records for upload on a single background thread. New records wait in newUploads and are
 * moved into uploadQueue only by that thread, so it can walk uploadQueue without a lock; it changes
 * uploadQueue under the newUploads lock, which uploadRecord holds while it reads it.
 */
public final class RecordUploadManager {
    /**
     * Records waiting to join uploadQueue, keyed by fileUniqueId; the map object also serves as
     * the lock.
     */
    private static LinkedHashMap<String, UploadTask> newUploads = new LinkedHashMap<String, UploadTask>();
    /**
     * Records being worked on, keyed by fileUniqueId. Insertion order is kept, so each pass tries
     * them in the order they were queued.
     */
    private static LinkedHashMap<String, UploadTask> uploadQueue = new LinkedHashMap<String, UploadTask>();

    /**
     * Created eagerly when the class loads, and the constructor starts the upload thread, so
     * loading the class starts the thread.
     */
    private static RecordUploadManager instance = new RecordUploadManager();

    /**
     * Set by the upload thread around its 30-second sleep; uploadRecord reads it to decide whether
     * to interrupt.
     */
    private boolean sleeping;
    private UploadThread uploadThread;

    private RecordUploadManager() {
        sleeping = false;
        uploadThread = new UploadThread();
        recordService = RecordStore.getInstance();
        uploadThread.start();
    }

    public static RecordUploadManager getInstance() {
        return instance;
    }

    /**
     * 上传心电图记录
     */
    public final void uploadRecord( Record record) {
        // Records with an empty uid are treated as guest data and are never queued.
        if(TextUtils.isEmpty(record.uid)){
            AppLogger.warn("RecordUploadTask", "游客数据，不上传");
            return;
        }
        if (record == null || TextUtils.isEmpty(record.fileUniqueId)) {
            return;
        }
        // A dead upload thread is replaced, so queued records still get a worker.
        if (!uploadThread.isAlive()) {
            uploadThread = new UploadThread();
            uploadThread.start();
        }
        synchronized (newUploads) {
            // A fileUniqueId already in either map is only logged, so a record can never be queued
            // twice.
            if (!uploadQueue.containsKey(record.fileUniqueId) && !newUploads.containsKey(record.fileUniqueId)) {
                // shouldUpload can delete the record here, as a side effect, before it is ever
                // queued.
                if (shouldUpload(record)) {
                	newUploads.put(record.fileUniqueId, new UploadTask(record));
                }
            } else {
                LogConfig.print("报告：" + record.fileUniqueId + "本条记录正在上传中！");
            }

            // The interrupt cuts the sleep short, so the thread merges newUploads at once instead
            // of after up to 30 seconds. It fires even when nothing new was added.
            if (sleeping) {
                uploadThread.interrupt();
            }
        }
    }

    /**
     * 是否需要上传
     */
    private static boolean shouldUpload(Record record) {
        // Status 41 means already uploaded, and the method returns false. A missing duration, or
        // one under 5 seconds, marks the record 43 and deletes its data file and its record; for
        // example, a duration that converts to 3 seconds is deleted, while 5 seconds passes. An
        // empty deviceId is treated the same way.
        boolean flag = false;
        if (record.dataFileStatus == 41) {
            LogConfig.print("已经上传过，无需上传");
        } else if (TextUtils.isEmpty(record.duration) || DurationUtils.toSeconds(record.duration) < 5) {
            record.dataFileStatus = 43;
            RecordFiles.deleteDataFile(record);
            RecordFiles.removeRecord(record);
            LogConfig.print("取消本次上传操作！检查到时长为0 或者低于5秒，删除 报告id为：" + record.id + "的报告。");
        } else if (TextUtils.isEmpty(record.deviceId)) {
            record.dataFileStatus = 43;
            RecordFiles.deleteDataFile(record);
            RecordFiles.removeRecord(record);
            LogConfig.print("取消本次上传操作！检查到设备sn码为空，删除 报告id为：" + record.id + "的报告。");
        } else {
            flag = true;
        }
        return flag;
    }

    /**
     * 上传结束后保存记录并发送广播
     */
    private void finishUpload(Record record) {
        // The store is updated before the broadcast, so receivers that read the store see the new
        // status.
        recordService.update(record);

        // 发送广播
        Intent intent = new Intent();
        intent.setAction("RecordUploadComplete");
        intent.putExtra("fileUniqueId",record.fileUniqueId);
        intent.putExtra("serverFileId",record.serverFileId);
        EcgOpenApi.getInstance().getContext().sendBroadcast(intent);
    }

    /**
     * 实质上传
     */
    private void doUpload(Record record) {
        // Checked again because the record may have changed while queued. When the check fails
        // nothing is saved or broadcast, but a status of 41 or 43 still removes the record from
        // the queue.
        if (shouldUpload(record)) {
            LogConfig.print("上传Record---> \n" + record.toString());
            File file = null;
            try {
                file = RecordFiles.getDataFile(record);
                // With no data file, the record is saved and broadcast unchanged (in finally), so it
                // stays queued and is tried again.
                if (file == null) {
                    return;
                }
                UploadRequest request = new UploadRequest();
                request.uid = record.uid;
                request.fileUniqueId = record.fileUniqueId;
                request.createRecordTime = RecordFiles.formatCreateTime(record.createRecordTime);
                request.duration = record.duration;
                request.size = record.size;
                request.md5 = record.md5;
                request.averageHeartRate = record.averageHeartRate;
                request.normalRange = record.normalRange;
                request.suspectedRisk = record.suspectedRisk;
                request.deviceId = record.deviceId;
                request.file = file;

                UploadResponse response = new UploadResponse(new ResponseHandler());
                ApiClient.getInstance().send(request, response);
                // Success needs HTTP 200 and a body code of 911, 951 or 200. Only then does the
                // status become 41 with the server file id. Every other outcome leaves the status
                // unchanged, so the record is retried on the next pass.
                if (response.getHttpCode() == 200) {
                    switch (response.getCode()) {
                        case 911:
                        case 951:
                        case 200:
                            record.dataFileStatus = 41;
                            record.serverFileId = response.getServerFileId();
                            AppLogger.log("RecordUploadTask", "记录上传成功！");
                            break;
                        default:
                            AppLogger.log("RecordUploadTask", "记录上传失败:getCode=" + response.getCode());
                            break;
                    }
                } else {
                    AppLogger.log("RecordUploadTask", "记录上传失败:httpCode=" + response.getHttpCode());
                }
            } catch (Exception e) {
                AppLogger.warn("RecordUploadTask", "记录上传失败！\n" + ExceptionFormatter.format(e));
            } finally {
                if (file != null) {
                    // The upload package (a temporary zip that getDataFile makes anew for each
                    // attempt) is deleted after every attempt, success or not; the record's own
                    // files stay for the next attempt.
                    file.delete();
                }
                finishUpload(record);
            }
            AppLogger.flush();
        }
    }

    private final class UploadThread extends Thread {

        public UploadThread() {
            super();
        }

        /**
         * Each loop runs one upload pass when allowed, then sleeps, then merges new records. A
         * record added while the thread sleeps is therefore uploaded on the loop after the merge;
         * for example, one queued mid-sleep is merged after the interrupt and sent on the next
         * pass.
         */
        public final void run() {
            super.run();
            while (true) {
                if (EcgOpenApi.getInstance().isNetworkConnected() && !DeviceConnector.isRecording()
                		&& !uploadQueue.isEmpty()) {
                    LogConfig.print("开始上传记录......");
                    Iterator<Map.Entry<String, UploadTask>> iterator = uploadQueue.entrySet().iterator();
                    while (iterator.hasNext()) {
                        UploadTask task = iterator.next().getValue();
                        doUpload(task.record);
                        // The removal takes the newUploads lock because uploadRecord reads
                        // uploadQueue under that same lock.
                        if (task.record.dataFileStatus == 41 || task.record.dataFileStatus == 43) {
                            synchronized (newUploads) {
                                iterator.remove();
                            }
                        }
                    }
                    LogConfig.print("上传记录完毕......");
                }
                try {
                    sleeping = true;
                    Thread.sleep(30000L);
                } catch (InterruptedException e) {
                    // Cleared only when interrupted; after a normal 30-second wake, sleeping stays
                    // true.
                    sleeping = false;
                    LogConfig.print("休眠被中断");
                }
                synchronized (newUploads) {
                    if (newUploads.size() > 0) {
                        uploadQueue.putAll(newUploads);
                        newUploads.clear();
                    }
                }
            }
        }
    }

    /**
     * Pairs a record with a listener that is always null as constructed here.
     */
    private final class UploadTask {
        public Record record;
        public RecordUploadManager.UploadCallback listener;

        public UploadTask(Record record) {
            this.record = record;
            this.listener = null;
        }
    }

    protected interface UploadCallback {
    }

    /// 记录仓库
    private RecordStore recordService;

    /**
     * 检测是否存在未上传的记录，如果存在，则将其上传
     */
    protected final synchronized void checkUnuploadedRecords() {
        // Synchronized, so two calls cannot interleave their checks. Each call that passes the
        // checks starts a new RecordRecoveryThread.
        LogConfig.print("checkNoUploadRecord", "检查 未上传的报告！");
        if (TextUtils.isEmpty(SessionStore.getInstance().getUid())) {
            LogConfig.print("checkNoUploadRecord", "用户未登录，取消");
            return;
        } else if (DeviceConnector.isRecording()) {
            LogConfig.print("checkNoUploadRecord", "正在记录中，取消！");
            return;
        }

        // 线程运行
        new RecordRecoveryThread(this).start();
    }
}
