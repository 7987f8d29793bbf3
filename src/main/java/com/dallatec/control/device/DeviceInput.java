package com.dallatec.control.device;

/**
 * Receives what {@link com.dallatec.control.ControlCenter} decodes from the device.
 */
public interface DeviceInput {
	/** The byte stream lost its frames (true) or has them again (false). */
	void setPaused(boolean paused);

	/** A block of raw ECG samples (codes 0, 1, 2, 8, 12, 15). */
	void onEcgData(short[] data);

	/** A status frame: code 3 battery, 4 with temperature, 5 with acceleration, 6 all. */
	void onStatus(int type, short[] buffer);

	/** An event (code 9). */
	void onLeadOff();

	/** Sample configuration words (code 25), or null for an information notice. */
	void onDeviceInfoData(short[] buffer);

	/** Filter state (code 29): true when it is on. */
	void onFilterState(boolean enabled);

	/** The version text (code 18). */
	void onVersion(String version);

	/** The device type (code 21). */
	void onSetting(short setting);

	/** The id words (code 19). */
	void onDeviceIdData(short[] buffer);
}
