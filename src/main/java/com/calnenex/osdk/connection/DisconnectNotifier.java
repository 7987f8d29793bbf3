/*
 * Runnable that tells a given connect callback the device disconnected, passing the ConnectErr
 * that gives the reason.
 */
package com.calnenex.osdk.connection;

import com.calnenex.osdk.EcgOpenApiCallback;
import com.calnenex.osdk.beans.ConnectErr;

/**
 * 通知接入方设备已断开及原因
 */
final class DisconnectNotifier implements Runnable {
	private final EcgOpenApiCallback.ConnectCallback callback;
	private final ConnectErr err;

	/**
	 * The callback is fixed here, so it is the one told even if another is set before this runs.
	 */
	DisconnectNotifier(EcgOpenApiCallback.ConnectCallback callback, ConnectErr err) {
		this.callback = callback;
		this.err = err;
	}

	@Override
	public final void run() {
		callback.deviceSocketDisconnect(err);
	}
}
