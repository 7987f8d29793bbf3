/*
 * Stand-in for the body-scale library's record of a device seen in a scan.
 */
package cn.com.bodivis.scalelib.data;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public class BleDevice {

	private final String mName;
	private final String mMac;

	public BleDevice(String name, String mac) {
		mName = name;
		mMac = mac;
	}

	public String getName() {
		return mName;
	}

	public String getMac() {
		return mMac;
	}

	public BluetoothDevice getDevice() {
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mMac);
	}
}
