/*
 * Implementers need only onEnd, which onDataReceived calls by default.
 */
package com.dallatec.data.listener;

/**
 * 数据接收结束的监听器
 */
public interface DataReceiveListener {
	void onEnd();

	default void onDataReceived() {
		onEnd();
	}
}
