package com.dallatec.protocol.stream;

/**
 * What a device takes from its link, under the device's names; the defaults bridge the
 * {@link com.dallatec.control.device.DeviceInput} names that the link calls.
 */
public interface DeviceInput extends com.dallatec.control.device.DeviceInput {
	void onStopped();

	void onDeviceType(int type);

	@Override
	void onEcgData(short[] data);

	void onStateChanged(boolean state);

	/**
	 * The pause flag arrives as onStateChanged with the same value.
	 */
	@Override
	default void setPaused(boolean paused) {
		onStateChanged(paused);
	}

	@Override
	default void onLeadOff() {
		onStopped();
	}

	/**
	 * The setting word is widened to int and passed on as the device type.
	 */
	@Override
	default void onSetting(short setting) {
		onDeviceType(setting);
	}
}
