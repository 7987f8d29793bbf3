/*
 * Stand-in for the BLE wrapper library's scanner. The air around it holds one blood-pressure
 * monitor, advertising the Blood Pressure service, when the run gives its readings (the system
 * properties "bp.systolic" and "bp.diastolic"; see BlePeripheral). A scan needs Bluetooth on; it
 * reports the monitor if its filter lets the Blood Pressure service through, and ends on stopScan()
 * or after its timeout (0: none). Answers arrive on the main looper, never inside the call.
 */
package blenativewrapper;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.UUID;

public class BleScanner {

	public enum Reason {
		StopRequest,
		Timeout,
		BluetoothDisabled,
	}

	public interface ScanListener {
		void onScanStarted();

		void onScanStartFailure(Reason reason);

		void onScanStopped(Reason reason);

		void onScan(DiscoverPeripheral discoverPeripheral);
	}

	private static final long ADVERTISING_DELAY_MS = 500;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private ScanListener mListener;

	public BleScanner(Context context) {
	}

	public void startScan(final UUID[] serviceUuids, final int timeoutSec, final ScanListener listener) {
		mListener = listener;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				if (adapter == null || !adapter.isEnabled()) {
					mListener = null;
					listener.onScanStartFailure(Reason.BluetoothDisabled);
					return;
				}
				listener.onScanStarted();
				if (BlePeripheral.monitorIsThere() && (serviceUuids == null || serviceUuids.length == 0
						|| Arrays.asList(serviceUuids).contains(GattUUID.Service.BloodPressureService.getUuid()))) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							listener.onScan(new DiscoverPeripheral(BlePeripheral.MONITOR_ADDRESS));
						}
					}, ADVERTISING_DELAY_MS);
				}
				if (timeoutSec > 0) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							stop(Reason.Timeout);
						}
					}, timeoutSec * 1000L);
				}
			}
		});
	}

	public void stopScan() {
		stop(Reason.StopRequest);
	}

	public void destroy() {
		mListener = null;
		mHandler.removeCallbacksAndMessages(null);
	}

	private void stop(final Reason reason) {
		final ScanListener listener = mListener;
		if (listener == null) {
			return;
		}
		destroy();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onScanStopped(reason);
			}
		});
	}
}
