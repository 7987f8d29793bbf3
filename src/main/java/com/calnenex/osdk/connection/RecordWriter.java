/*
 * Worker thread run once a record ends: it computes statistics from the record's data files, saves
 * them on the record row, reports them to the record callback and queues the record for upload. A
 * null database record ends early with an empty statistics callback and no upload.
 */
package com.calnenex.osdk.connection;

import com.dallatec.record.RecordInfo;
import com.calnenex.osdk.EcgOpenApi;
import com.calnenex.osdk.EcgOpenApiCallback;
import com.calnenex.osdk.RecordUploadManager;
import com.calnenex.osdk.analysis.TrendAnalyzer;
import com.calnenex.osdk.beans.Record;
import com.calnenex.osdk.db.RecordStore;
import com.calnenex.osdk.util.AppLogger;

/**
 * 记录结束后：由记录文件算出统计（平均心率、心率及节律分布、节律类型），写入记录行，
 * 回调 recordStatistics，并把记录交给上传队列
 */
final class RecordWriter extends Thread {
	private static final String TAG = RecordWriter.class.getSimpleName();
	private final RecordStreamListener owner;
	private final Record fileRecord;
	private final RecordInfo record;

	RecordWriter(RecordStreamListener owner, Record fileRecord, RecordInfo record) {
		this.owner = owner;
		this.fileRecord = fileRecord;
		this.record = record;
	}

	@Override
	public final void run() {
		// Read once, so a later change on the owner does not affect this run; it may be null.
		EcgOpenApiCallback.RecordCallback callback = owner.recordCallback;
		if (fileRecord == null) {
			// 记录无效，已从数据库删除
			AppLogger.warn(TAG, "记录无效，无统计 recordId：" + record.recordId);
			if (callback != null) {
				// Null arrays and zero values tell the caller this record has no statistics.
				callback.recordStatistics(null, 0, null, null, 0);
			}
			return;
		}
		// The data files are looked up under the cache directory, with a trailing slash added to
		// form the base path.
		TrendAnalyzer analyzer = new TrendAnalyzer(fileRecord, EcgOpenApi.getCacheDir() + "/");
		int averageHeartRate = analyzer.averageHeartRate();
		int[] heartRates = analyzer.computeHeartRateDistribution();
		int[] rhythms = analyzer.computeTrendDistribution();
		int rhythmType = analyzer.computeLevel();
		fileRecord.averageHeartRate = averageHeartRate + "";
		fileRecord.normalRange = heartRates[0] + "";
		// Stored as text; the int sum is done before the string concat, so rhythm buckets 3 and 4
		// give "7", not "34".
		fileRecord.suspectedRisk = rhythms[1] + rhythms[2] + "";
		// Saved before the callback and upload, so the stored row already matches what both are
		// given.
		RecordStore.getInstance().updateRecord(fileRecord);
		AppLogger.info(TAG, "记录统计完成：" + fileRecord);
		AppLogger.flush();
		if (callback != null) {
			callback.recordStatistics(fileRecord.id, averageHeartRate, heartRates, rhythms, rhythmType);
		}
		// Only reached with a valid record; the early return above never uploads.
		RecordUploadManager.getInstance().uploadRecord(fileRecord);
	}
}
