/*
 * Declares a source of indexed packets whose size, unless overridden, equals its capacity.
 */
package com.dallatec.stream.buffer;

/**
 * 数据包来源：读取指定位置的数据包
 */
public interface PacketSource {

	RecordMark getLatest();

	int getCapacity();

	long read(int index, BufferFrame frame);

	default int size() {
		return getCapacity();
	}
}
