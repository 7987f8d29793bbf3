/*
 * Dispatches decoded input from the USB link. Id words go to the owner's parser, sample
 * configurations to the info cache and the owner's latestData, and status words to the owner's
 * notify methods. ECG samples pass through the parser's conversion to the listener, and the filter
 * state and version land in owner fields. Listener calls are skipped while no listener is
 * attached.
 */
package com.dallatec.device;

import com.calnenex.cache.DeviceInfoCache;
import com.dallatec.core.SampleConfigUtil;
import com.dallatec.protocol.stream.DeviceInput;
import com.dallatec.stream.SampleConfig;

/**
 * Routes data from the USB link to the owning device's parser, fields and listener.
 */
final class UsbDataCallback implements DeviceInput {

	final UsbGalriZo owner;

	UsbDataCallback(UsbGalriZo owner) {
		this.owner = owner;
	}

	@Override
	public void onDeviceIdData(short[] buffer) {
		owner.parser.parse(buffer);
	}

	@Override
	public void onStopped() {
		if (owner.listener != null) {
			owner.listener.onStopped();
		}
	}

	/**
	 * A sample configuration is cached and published to readLatestData.
	 */
	@Override
	public void onDeviceInfoData(short[] buffer) {
		SampleConfig config = SampleConfigUtil.parse(buffer);
		// A buffer that SampleConfigUtil cannot parse yields null and leaves latestData as it was.
		if (config != null) {
			DeviceInfoCache.getInstance().save(config.getData());
			owner.latestData = config;
		}
	}

	@Override
	public void onDeviceType(int type) {
		// The type is set on the shared SampleConfig instance, not on the owner.
		SampleConfig.getInstance().setType(type);
	}

	/**
	 * Status layouts by type: 3 battery; 4 battery and temperature; 5 battery and three axes;
	 * 6 all of them.
	 */
	@Override
	public void onStatus(int type, short[] buffer) {
		// The buffer must hold at least as many words as the layout needs, 1, 2, 4 or 5; for
		// example, type 5 with {80, 1, 2, 3} reports battery 80 and axes 1, 2, 3, and an unknown
		// type is ignored.
		switch (type) {
			case 3:
				owner.notifyBattery(buffer[0]);
				break;
			case 4:
				owner.notifyBattery(buffer[0]);
				owner.notifyTemperature(buffer[1]);
				break;
			case 5:
				owner.notifyBattery(buffer[0]);
				owner.notifyAcceleration(buffer[1], buffer[2], buffer[3]);
				break;
			case 6:
				owner.notifyBattery(buffer[0]);
				owner.notifyTemperature(buffer[1]);
				owner.notifyAcceleration(buffer[2], buffer[3], buffer[4]);
				break;
			default:
				break;
		}
	}

	@Override
	public void onEcgData(short[] data) {
		// process subtracts 2048 from each raw value, so a raw 2048 reaches the listener as 0 and
		// 4095 as 2047.
		short[] samples = owner.parser.process(data);
		if (owner.listener != null) {
			owner.listener.onEcgData(samples);
		}
	}

	@Override
	public void onFilterState(boolean enabled) {
		owner.filterEnabled = enabled;
	}

	@Override
	public void onVersion(String version) {
		owner.firmwareVersion = version;
	}

	@Override
	public void onStateChanged(boolean state) {
		if (owner.listener != null) {
			owner.listener.onStateChanged(state);
		}
	}
}
