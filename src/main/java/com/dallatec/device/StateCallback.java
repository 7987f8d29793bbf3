package com.dallatec.device;

import com.dallatec.protocol.stream.SessionListener;

/**
 * Maps the Bluetooth link's events to messages 1001: 2 connected, 3 lost, 4 failed. Once
 * connected, 1003 to the device's own handler reads its information.
 */
final class StateCallback implements SessionListener {

	final BluetoothGalriZo owner;

	StateCallback(BluetoothGalriZo owner) {
		this.owner = owner;
	}

	@Override
	public void onConnected() {
		// running is set before 1003 starts the information read.
		owner.running = true;
		if (owner.handler != null) {
			owner.handler.obtainMessage(1001, 2, 0).sendToTarget();
		}
		// Sent to eventHandler, not handler, so the information read runs even with no outside
		// handler set.
		owner.eventHandler.sendEmptyMessage(1003);
	}

	@Override
	public void onDisconnected() {
		owner.running = false;
		if (owner.handler != null) {
			owner.handler.obtainMessage(1001, 3, 0).sendToTarget();
		}
	}

	@Override
	public void onError() {
		if (owner.handler != null) {
			owner.handler.obtainMessage(1001, 4, 0).sendToTarget();
		}
	}
}
