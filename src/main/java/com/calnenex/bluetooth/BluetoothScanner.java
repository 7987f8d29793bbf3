package com.calnenex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * Finds Bluetooth devices and reports the start, each device found and the end of a scan.
 */
public interface BluetoothScanner extends BluetoothClient {

	interface Listener {
		void onStart();

		void onFinished();

		void onDeviceFound(BluetoothDevice device);
	}

	void setListener(Listener listener);

	/** True when the phone has Bluetooth and it is on. */
	boolean isReady();

	/**
	 * The default implementation gives null when the phone has no Bluetooth adapter.
	 */
	BluetoothAdapter getAdapter();

	void startScan();

	void stopScan();
}
