package com.calnenex.cache;

/**
 * The last sampling words a recorder reported.
 */
public final class DeviceInfoCache {
	private static final DeviceInfoCache instance = new DeviceInfoCache();

	private short[] data;

	public static DeviceInfoCache getInstance() {
		return instance;
	}

	public synchronized void save(short[] data) {
		// The array reference is kept as given; the last call wins.
		this.data = data;
	}
}
