package com.dallatec.protocol.stream;

/**
 * What a device takes from its link, under the device's names; the defaults bridge the
 * {@link com.dallatec.control.device.DeviceInput} names that the link calls.
 */
public interface DeviceInput extends com.dallatec.control.device.DeviceInput {
	void onDeviceIdData(short[] buffer);

	void onStopped();

	void onDeviceInfoData(short[] buffer);

	void onDeviceType(int type);

	void onStatus(int type, short[] buffer);

	@Override
	void onEcgData(short[] data);

	void onFilterState(boolean enabled);

	void onVersion(String version);

	void onStateChanged(boolean state);

	@Override
	default void setPaused(boolean paused) {
		onStateChanged(paused);
	}

	@Override
	default void onData(int cmd, short[] value) {
		onStatus(cmd, value);
	}

	@Override
	default void onLeadOff() {
		onStopped();
	}

	@Override
	default void onStatus(short[] value) {
		onDeviceInfoData(value);
	}

	@Override
	default void onChargeState(boolean state) {
		onFilterState(state);
	}

	@Override
	default void onMessage(String message) {
		onVersion(message);
	}

	@Override
	default void onSetting(short setting) {
		onDeviceType(setting);
	}

	@Override
	default void onDeviceInfo(short[] value) {
		onDeviceIdData(value);
	}
}
