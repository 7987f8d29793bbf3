/*
 * Stand-in for the body-scale library's connection callback.
 */
package cn.com.bodivis.scalelib.callback;

import cn.com.bodivis.scalelib.data.BleDevice;
import cn.com.bodivis.scalelib.exception.BleException;

public abstract class BleGattCallback {

	public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

	public abstract void onConnectSuccess(BleDevice bleDevice, int status);

	/** isActiveDisConnected: the app asked for it, rather than the device going away. */
	public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, int status);
}
