/*
 * Runs Bluetooth discovery on the default adapter and forwards its broadcasts to the listener as
 * start, device found, and finished. The receiver is registered by startScan and unregistered when
 * the finished broadcast arrives, so a scan started after that registers it again. The registered
 * flag prevents a double registration.
 */
package com.calnenex.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Scans through the adapter's discovery and its broadcasts; the receiver is registered from the
 * start of a scan to its end.
 */
@SuppressLint("MissingPermission")
public class DefaultBluetoothScanner implements BluetoothScanner {

	private final Context context;
	private final BluetoothAdapter adapter;
	private Listener listener;
	private boolean registered = false;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				if (listener != null) {
					listener.onStart();
				}
			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// A found broadcast without a device extra is skipped.
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (listener != null && device != null) {
					listener.onDeviceFound(device);
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// Unregistering before notifying lets the listener call startScan again from
				// onFinished and get a fresh registration.
				unregister();
				if (listener != null) {
					listener.onFinished();
				}
			}
		}
	};

	public DefaultBluetoothScanner(Context context) {
		// Registering against the application context ties the receiver to the app rather than to
		// the caller's lifetime.
		this.context = context.getApplicationContext();
		this.adapter = BluetoothAdapter.getDefaultAdapter();
	}

	@Override
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public boolean isReady() {
		return adapter != null && adapter.isEnabled();
	}

	@Override
	public BluetoothAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void startScan() {
		// With no adapter, or with Bluetooth off, nothing happens and no callback fires.
		if (!isReady()) {
			return;
		}
		// A scan started while the receiver is still registered reuses that registration.
		if (!registered) {
			IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			context.registerReceiver(receiver, filter);
			registered = true;
		}
		adapter.startDiscovery();
	}

	/** Cancels discovery; the adapter's end broadcast still reports the end. */
	@Override
	public void stopScan() {
		// Without an adapter there is no discovery to cancel, and no end broadcast follows.
		if (adapter != null) {
			adapter.cancelDiscovery();
		}
	}

	private void unregister() {
		if (registered) {
			registered = false;
			context.unregisterReceiver(receiver);
		}
	}
}
