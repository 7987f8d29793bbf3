/*
 * Stand-in for the body-scale library's BLE manager, the app's way to the Bluetooth stack. It plays
 * the stack and the devices around (PlayedDevice, from the run's settings): a scan finds them one
 * by one and ends after SCAN_TIME_MS or when cancelled, connect opens a link, notify subscribes to
 * a characteristic of the device, write hands bytes to it. Every answer arrives later on the main
 * looper, never inside the call that asked.
 */
package cn.com.bodivis.scalelib;

import android.os.Handler;
import android.os.Looper;

import cn.com.bodivis.scalelib.callback.BleGattCallback;
import cn.com.bodivis.scalelib.callback.BleNotifyCallback;
import cn.com.bodivis.scalelib.callback.BleScanCallback;
import cn.com.bodivis.scalelib.callback.BleWriteCallback;
import cn.com.bodivis.scalelib.data.BleDevice;
import cn.com.bodivis.scalelib.exception.BleException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BleManager {

	private static final long SCAN_TIME_MS = 3000;
	private static final long FOUND_INTERVAL_MS = 300;
	private static final long CONNECT_DELAY_MS = 200;
	private static final long GATT_DELAY_MS = 50;

	private static BleManager sInstance;

	private final Map<String, PlayedDevice> mConnected = new HashMap<>();
	private BleScanCallback mScanCallback;
	private List<BleDevice> mFound;
	private int mScan;

	public static synchronized BleManager getInstance() {
		if (sInstance == null) {
			sInstance = new BleManager();
		}
		return sInstance;
	}

	/** A new scan takes the place of one still running, which then reports nothing more. */
	public void scan(final BleScanCallback callback) {
		final int scan = ++mScan;
		final List<BleDevice> found = new ArrayList<>();
		mScanCallback = callback;
		mFound = found;
		List<BleDevice> around = PlayedDevice.around();
		post(new Runnable() {
			@Override
			public void run() {
				callback.onScanStarted(true);
			}
		}, 0);
		for (int i = 0; i < around.size(); i++) {
			final BleDevice device = around.get(i);
			post(new Runnable() {
				@Override
				public void run() {
					if (scan == mScan) {
						found.add(device);
						callback.onScanning(device);
					}
				}
			}, (i + 1) * FOUND_INTERVAL_MS);
		}
		post(new Runnable() {
			@Override
			public void run() {
				if (scan == mScan) {
					cancelScan();
				}
			}
		}, SCAN_TIME_MS);
	}

	public void cancelScan() {
		final BleScanCallback callback = mScanCallback;
		final List<BleDevice> found = mFound;
		if (callback == null) {
			return;
		}
		mScanCallback = null;
		mScan++;
		post(new Runnable() {
			@Override
			public void run() {
				callback.onScanFinished(found);
			}
		}, 0);
	}

	public void connect(final BleDevice bleDevice, final BleGattCallback callback) {
		final PlayedDevice played = PlayedDevice.play(bleDevice);
		post(new Runnable() {
			@Override
			public void run() {
				if (played == null) {
					callback.onConnectFail(bleDevice, new BleException("device " + bleDevice.getMac() + " not in range"));
					return;
				}
				PlayedDevice old = mConnected.put(bleDevice.getMac(), played);
				if (old != null) {
					old.close();
				}
				played.gattCallback = callback;
				callback.onConnectSuccess(bleDevice, 0);
			}
		}, CONNECT_DELAY_MS);
	}

	/** Does nothing for a device that is not connected. */
	public void disconnect(final BleDevice bleDevice) {
		final PlayedDevice played = bleDevice == null ? null : mConnected.remove(bleDevice.getMac());
		if (played == null) {
			return;
		}
		played.close();
		post(new Runnable() {
			@Override
			public void run() {
				played.gattCallback.onDisConnected(true, bleDevice, 0);
			}
		}, GATT_DELAY_MS);
	}

	public void notify(final BleDevice bleDevice, final String uuidService, final String uuidNotify,
			final BleNotifyCallback callback) {
		post(new Runnable() {
			@Override
			public void run() {
				PlayedDevice played = connected(bleDevice);
				if (played == null || !played.canNotify(uuidService, uuidNotify)) {
					callback.onNotifyFailure(new BleException("no characteristic " + uuidNotify + " to notify"));
					return;
				}
				callback.onNotifySuccess();
				played.subscribe(callback);
			}
		}, GATT_DELAY_MS);
	}

	public void write(final BleDevice bleDevice, final String uuidService, final String uuidWrite, final byte[] data,
			final BleWriteCallback callback) {
		post(new Runnable() {
			@Override
			public void run() {
				PlayedDevice played = connected(bleDevice);
				if (played == null || data == null || !played.canWrite(uuidService, uuidWrite)) {
					callback.onWriteFailure(new BleException("no characteristic " + uuidWrite + " to write"));
					return;
				}
				callback.onWriteSuccess(1, 1, data);
				played.onWrite(data);
			}
		}, GATT_DELAY_MS);
	}

	private PlayedDevice connected(BleDevice bleDevice) {
		return bleDevice == null ? null : mConnected.get(bleDevice.getMac());
	}

	static void post(Runnable runnable, long delayMillis) {
		new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
	}
}
