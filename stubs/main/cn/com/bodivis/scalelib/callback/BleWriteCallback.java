/*
 * Stand-in for the body-scale library's write callback.
 */
package cn.com.bodivis.scalelib.callback;

import cn.com.bodivis.scalelib.exception.BleException;

public abstract class BleWriteCallback {

	public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

	public abstract void onWriteFailure(BleException exception);
}
