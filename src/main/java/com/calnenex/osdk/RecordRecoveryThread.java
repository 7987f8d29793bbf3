/*
 * Background pass over the current user's stored records: records in state 11 are rebuilt, records
 * in states 12 or 42 are uploaded through RecordUploadManager, and records in state 43 are
 * deleted. Rebuilding a state-11 record repairs the last item's main and trend MED files and works
 * out the duration from the creation time and that file's modification time. It also sums the size
 * of the item files, recomputes heart-rate figures with TrendAnalyzer, saves the record as state
 * 12 and uploads it. Paths come from EcgOpenApi's static cache directory, so init must have set
 * it.
 */
package com.calnenex.osdk;

import com.calnenex.osdk.analysis.TrendAnalyzer;
import com.calnenex.osdk.beans.Record;
import com.calnenex.osdk.beans.RecordItem;
import com.calnenex.osdk.db.RecordStore;
import com.calnenex.osdk.util.AppLogger;
import com.calnenex.osdk.util.DateUtils;
import com.calnenex.osdk.util.LogConfig;
import com.calnenex.osdk.util.RecordFiles;
import com.calnenex.osdk.util.SessionStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

final class RecordRecoveryThread extends Thread {
    final RecordUploadManager uploader;

    RecordRecoveryThread(RecordUploadManager recordUploadManager) {
        this.uploader = recordUploadManager;
    }

    @Override
    public final void run() {
        super.run();
        try {
            // Only records for the user id currently in SessionStore are examined.
            ArrayList<Record> records = RecordStore.getInstance().getUserRecords(SessionStore.getInstance().getUserId());
            if (records.size() == 0) {
                LogConfig.log("checkNoUploadRecord", "没有未上传记录！");
                return;
            }
            for (int i = 0; i < records.size(); i++) {
                Record record = records.get(i);
                if (11 == record.dataFileStatus) {
                    AppLogger.info("checkNoUploadRecord", "发现异常中断的报告，开始处理！");
                    // 确保单例已创建
                    EcgOpenApi.getInstance();
                    // Each record's files live in a folder named after its createRecordTime under
                    // the cache directory.
                    String recordDir = EcgOpenApi.getCacheDir() + "/" + record.createRecordTime;
                    // 异常中断的数据处理
                    // 获取实际分析时长和最后修改时间
                    long errFileLastModifiedTime = 0;
                    long duration = 0;
                    ArrayList<RecordItem> recordItems = RecordStore.getInstance()
                            .getRecordItems(record.id);
                    // With no items there is nothing to rebuild, so the record is marked 43 and
                    // deleted now.
                    if (recordItems.size() == 0) {
                        // 删除文件
                        record.dataFileStatus = 43;
                        RecordFiles.deleteFiles(record);
                        RecordFiles.deleteRecord(record);
                        AppLogger.error("checkNoUploadRecord", "recordItems.size() == 0，删除异常且无法恢复的数据");
                        continue;
                    }
                    record.recordItems = recordItems;
                    try {
                        // 取最后一个文件判断时间
                        String file = recordDir + "/"
                                + recordItems.get(recordItems.size() - 1).fileName;
                        // The time is read before the repair calls; File.lastModified returns 0
                        // for a missing file, which the check below skips, leaving the record in
                        // state 11.
                        File med_main_file = new File(file + "_main.MED");
                        errFileLastModifiedTime = med_main_file.lastModified();
                        com.dallatec.file.MedFile.repair(file + "_main.MED");
                        com.dallatec.file.MedFile.repair(file + "_trend.MED");
                    } catch (Exception e) {
                        AppLogger.logException("checkNoUploadRecord", e);
                    }
                    if (errFileLastModifiedTime == 0) {
                        AppLogger.error("checkNoUploadRecord", "errFileLastModifiedTime == 0");
                        continue;
                    }

                    // 计算文件总大小
                    long size = 0;
                    // Sums main and trend file sizes over all items, skipping missing ones; stored
                    // below in whole KB, e.g. 3150000 bytes give "3076".
                    for (RecordItem item : recordItems) {
                        File med_main_file = new File(recordDir + "/" + item.fileName
                                + "_main.MED");
                        File med_trend_file = new File(recordDir + "/" + item.fileName
                                + "_trend.MED");
                        if (med_main_file.exists() && med_main_file.isFile()) {
                            size += med_main_file.length();
                        }
                        if (med_trend_file.exists() && med_trend_file.isFile()) {
                            size += med_trend_file.length();
                        }
                    }

                    if (errFileLastModifiedTime != 0) {
                        // Duration runs from the time in createRecordTime to the last file write,
                        // in whole seconds: created at 10:00:00 and last written at 10:05:30 gives
                        // 330000 ms, stored as "330".
                        Date date = DateUtils.parse(record.createRecordTime, "yyyyMMddHHmmss");
                        long start = 0;
                        if (date != null) {
                            start = date.getTime();
                        }
                        long end = errFileLastModifiedTime;
                        duration = end - start;
                    }
                    record.duration = duration / 1000 + "";
                    record.size = size / 1024 + "";
                    // Status is set before the analysis, so a failing analysis still leaves a
                    // state-12 record that is saved and uploaded.
                    record.dataFileStatus = 12;

                    try {
                        EcgOpenApi.getInstance();
                        TrendAnalyzer analyzer = new TrendAnalyzer(record, EcgOpenApi.getCacheDir() + "/");
                        int[] rates = analyzer.computeHeartRateDistribution();
                        int[] rhythms = analyzer.computeTrendDistribution();
                        record.averageHeartRate = analyzer.averageHeartRate() + "";
                        record.normalRange = rates[0] + "";
                        // The ints are added before the string concatenation, so 3 and 4 give "7".
                        record.suspectedRisk = rhythms[1] + rhythms[2] + "";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Saved before the upload, so the store holds the rebuilt values whatever the
                    // upload does.
                    RecordStore.getInstance().updateRecord(record);
                    AppLogger.info("checkNoUploadRecord", "异常报告处理完成，立即上传: \n Record:"
                            + record.toString());

                    uploader.uploadRecord(record);

                } else if (12 == record.dataFileStatus || 42 == record.dataFileStatus) {
                    LogConfig.print("发现 未上传 或 上传失败 的记录，立即上传");
                    // No rebuild is needed for these states; the stored record is uploaded as it
                    // is.
                    uploader.uploadRecord(records.get(i));
                } else if (43 == record.dataFileStatus) {
                    // 删除文件
                    RecordFiles.deleteFiles(record);
                    RecordFiles.deleteRecord(record);
                }
            }
        } catch (Exception e) {
            // An exception ends the pass for the remaining records; the log is flushed either way.
            AppLogger.logException("", e);
        }
        AppLogger.flush();
    }


}
