package com.dallatec.device;

import com.dallatec.stream.SampleConfig;

/**
 * Reads the id, the sample configuration (message 1004) and the version of a newly connected
 * USB device, starts its stream, and reports with 1003: 1 when all of it worked, else 0.
 */
final class UsbDeviceInfoTask implements Runnable {

	final UsbGalriZo owner;

	UsbDeviceInfoTask(UsbGalriZo owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.deviceId = owner.readDeviceId();
		// Without an id, no config is read. 1004 and the version read are skipped, and 1003
		// reports 0.
		SampleConfig config = owner.deviceId == null ? null : owner.readLatestData();
		if (config != null && owner.handler != null) {
			owner.handler.obtainMessage(1004, config).sendToTarget();
		}
		if (config != null) {
			owner.readVersion();
		}
		// start() runs only after a config was read.
		boolean ready = config != null && owner.start();
		if (owner.handler != null) {
			owner.handler.obtainMessage(1003, ready ? 1 : 0, 0).sendToTarget();
		}
	}
}
