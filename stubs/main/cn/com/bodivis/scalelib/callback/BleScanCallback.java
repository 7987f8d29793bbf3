/*
 * Stand-in for the body-scale library's scan callback: the start, each device found, and the end
 * with every device found.
 */
package cn.com.bodivis.scalelib.callback;

import cn.com.bodivis.scalelib.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {

	public abstract void onScanStarted(boolean success);

	public abstract void onScanning(BleDevice bleDevice);

	public abstract void onScanFinished(List<BleDevice> scanResultList);
}
