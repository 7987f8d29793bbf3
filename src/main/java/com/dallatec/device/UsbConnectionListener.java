/*
 * Turns USB session events into audio state messages (1001) on the owner's handler. Connected
 * posts 2, disconnected posts 3 and error posts 4, matching the audio codes GalriZoAdapter writes
 * to MessageCodes. A connection also starts a UsbDeviceInfoTask thread, even when no handler is
 * set.
 */
package com.dallatec.device;

import com.dallatec.protocol.stream.SessionListener;

final class UsbConnectionListener implements SessionListener {
	
	final UsbGalriZo owner;
	
	UsbConnectionListener(UsbGalriZo galriZoObj) {
		owner = galriZoObj;
	}
	
	@Override
	public final void onDisconnected() {
		if (owner.handler != null) {
			owner.handler.obtainMessage(1001,
					3, 0).sendToTarget();
		}
	}

	@Override
	public final void onConnected() {
		if (owner.handler != null) {
			owner.handler.obtainMessage(
					1001,
					2, 0).sendToTarget();
		}
		new Thread(new UsbDeviceInfoTask(owner),
				UsbGalriZo.TAG + " getDeviceInfo").start();
	}

	@Override
	public final void onError() {
		if (owner.handler != null) {
			owner.handler.obtainMessage(1001,
					4, 0).sendToTarget();
		}
	}
}
