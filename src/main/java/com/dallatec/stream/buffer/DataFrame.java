/*
 * Public mutable fields, so a subclass such as BufferFrame can reuse one frame.
 */
package com.dallatec.stream.buffer;

/**
 * 数据帧：包号、类型和数据
 */
public class DataFrame {
	/** 包号，-1 表示空 */
	public long packageNum = -1;
	public int type;
	public Object data;

	/** 录制文件开始标记 */
	public final boolean isFileStart() {
		return type == -0xFFFFFF;
	}
}
