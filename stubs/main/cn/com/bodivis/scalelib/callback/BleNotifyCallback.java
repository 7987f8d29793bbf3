/*
 * Stand-in for the body-scale library's notify callback: the subscription's outcome, then each
 * value the device sends on the characteristic.
 */
package cn.com.bodivis.scalelib.callback;

import cn.com.bodivis.scalelib.exception.BleException;

public abstract class BleNotifyCallback {

	public abstract void onNotifySuccess();

	public abstract void onNotifyFailure(BleException exception);

	public abstract void onCharacteristicChanged(byte[] data);
}
