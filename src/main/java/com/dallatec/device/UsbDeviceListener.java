/*
 * Turns USB plug events into 1002 messages on the owner's handler, with arg1 1 when found and 2
 * when detached; events are dropped while no handler is set.
 */
package com.dallatec.device;

import com.calnenex.usb.connection.UsbStateListener;

/**
 * Maps the USB plug events to messages 1002: 1 found, 2 detached.
 */
final class UsbDeviceListener implements UsbStateListener {

	final UsbGalriZo owner;

	UsbDeviceListener(UsbGalriZo owner) {
		this.owner = owner;
	}

	@Override
	public void onDeviceFound() {
		if (owner.handler != null) {
			owner.handler.obtainMessage(1002, 1, 0).sendToTarget();
		}
	}

	@Override
	public void onDeviceDetached() {
		if (owner.handler != null) {
			owner.handler.obtainMessage(1002, 2, 0).sendToTarget();
		}
	}
}
