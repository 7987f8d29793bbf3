package com.dallatec.device;

import com.dallatec.protocol.command.Callback;

/**
 * The Bluetooth device's reply sink; replies reach it through its data callback.
 */
final class EcgProtocolCallback implements Callback {

	final BluetoothGalriZo owner;

	EcgProtocolCallback(BluetoothGalriZo owner) {
		this.owner = owner;
	}
}
