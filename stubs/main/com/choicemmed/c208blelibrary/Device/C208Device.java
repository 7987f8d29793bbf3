/*
 * Stand-in for the C208 oximeter library's device record: the oximeter that a bind found.
 */
package com.choicemmed.c208blelibrary.Device;

public class C208Device {

	private final String mDeviceName;
	private final String mAddress;

	public C208Device(String deviceName, String address) {
		mDeviceName = deviceName;
		mAddress = address;
	}

	public String getDeviceName() {
		return mDeviceName;
	}

	@Override
	public String toString() {
		return "C208Device{" + mDeviceName + ", " + mAddress + "}";
	}
}
