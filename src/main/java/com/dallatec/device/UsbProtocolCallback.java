package com.dallatec.device;

import com.dallatec.protocol.command.Callback;

/**
 * The USB device's reply sink; replies reach it through its data callback.
 */
final class UsbProtocolCallback implements Callback {

	final UsbGalriZo owner;

	/**
	 * The owner is kept so the callback can reach its device.
	 */
	UsbProtocolCallback(UsbGalriZo owner) {
		this.owner = owner;
	}
}
