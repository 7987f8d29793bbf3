/*
 * Runnable that tells the handler's current connect callback the device is connected, passing the
 * ECG sample rate; with no callback set it does nothing.
 */
package com.calnenex.osdk.connection;

/**
 * 通知接入方设备已连接，带 ECG 采样率
 */
final class ConnectedNotifier implements Runnable {
	private final ConnectionHandler handler;

	ConnectedNotifier(ConnectionHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void run() {
		if (handler.callback != null) {
			handler.callback.deviceSocketConnect(DeviceConnector.getSamplesPerSecond());
		}
	}
}
