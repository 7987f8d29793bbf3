/*
 * Receives record start, file creation and closing, record end and errors; by default onRecordStop
 * forwards to onRecordEnd and onError to onRecordError.
 */
package com.dallatec.stream.buffer;

import com.dallatec.record.RecordInfo;

/**
 * 录制记录和文件的监听器
 */
public interface RecordListener {

	void onRecordStart(RecordInfo record);

	void onFileCreated(FileInfo info);

	void onFileClosed(FileInfo info);

	void onRecordEnd(RecordInfo record);

	void onRecordError(Exception e);

	default void onRecordStop(RecordInfo record) {
		onRecordEnd(record);
	}

	default void onError(Exception e) {
		onRecordError(e);
	}
}
