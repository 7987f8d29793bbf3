/*
 * Stand-in for the BLE wrapper library's peripheral: one link to a device that BleScanner found,
 * here the blood-pressure monitor it plays. The monitor pairs only with its PIN ("bp.pin", default
 * 000000) given through the auto-pairing settings; then it offers the Blood Pressure service
 * (Measurement, indicated, and Feature, read). Once its Measurement indication is on, it sends the
 * reading of the run in the Blood Pressure Measurement layout (flags, systolic, diastolic, mean
 * arterial pressure as SFLOATs in mmHg, time stamp, pulse rate) and then ends the link, as such
 * monitors do after their data is sent. The reading comes from the system properties "bp.systolic",
 * "bp.diastolic", "bp.mean" (default (systolic + 2 diastolic) / 3), "bp.pulse" (left out when not
 * given) and "bp.time" (yyyy-MM-dd HH:mm:ss, default the clock). Answers arrive on the main looper,
 * never inside the call.
 */
package blenativewrapper;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

public class BlePeripheral {

	public interface ActionReceiver {
		void didDisconnection(String address);

		void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic);
	}

	public interface ConnectionListener {
		void onComplete(String address, ErrorCode errorCode);
	}

	public interface DisconnectionListener {
		void onComplete(String address, ErrorCode errorCode);
	}

	public interface CharacteristicListener {
		void onComplete(String address, BluetoothGattCharacteristic characteristic, int gattStatus, ErrorCode errorCode);
	}

	static final String MONITOR_ADDRESS = "28:FF:B2:00:18:10";
	private static final long LINK_DELAY_MS = 300;
	private static final long GATT_DELAY_MS = 100;
	private static final long MEASUREMENT_DELAY_MS = 500;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final String mAddress;
	private final BlePeripheralSettings mSettings = new BlePeripheralSettings();
	private final StateInfo mStateInfo = new StateInfo();
	private ActionReceiver mReceiver;
	private StateInfo.StateMonitor mStateMonitor;
	/** The monitor's GATT table while the link is up, else null. */
	private BluetoothGattService mService;

	public BlePeripheral(Context context, DiscoverPeripheral discoverPeripheral) {
		mAddress = discoverPeripheral.getAddress();
	}

	static boolean monitorIsThere() {
		return System.getProperty("bp.systolic") != null && System.getProperty("bp.diastolic") != null;
	}

	public String getAddress() {
		return mAddress;
	}

	public BlePeripheralSettings getSettings() {
		return mSettings;
	}

	public StateInfo getStateInfo() {
		return mStateInfo;
	}

	public BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
		return mService == null ? null : mService.getCharacteristic(uuid);
	}

	public void connect(ActionReceiver receiver, final ConnectionListener listener, final StateInfo.StateMonitor stateMonitor) {
		mReceiver = receiver;
		mStateMonitor = stateMonitor;
		final Bundle settings = mSettings.getParameter();
		long delay = LINK_DELAY_MS + settings.getLong(BlePeripheralSettings.Key.DiscoverServiceDelayTime.name())
				+ (settings.getBoolean(BlePeripheralSettings.Key.StableConnection.name())
				? settings.getLong(BlePeripheralSettings.Key.StableConnectionWaitTime.name()) : 0);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!mStateInfo.isBonded()) {
					String pin = settings.getString(BlePeripheralSettings.Key.AutoPairingPinCode.name());
					if (!settings.getBoolean(BlePeripheralSettings.Key.EnableAutoPairing.name())
							|| !System.getProperty("bp.pin", "000000").equals(pin)) {
						stateMonitor.onConnectionStateChanged(StateInfo.ConnectionState.Disconnected);
						listener.onComplete(mAddress, ErrorCode.PairingFailed);
						return;
					}
					mStateInfo.setBonded(true);
					stateMonitor.onBondStateChanged(StateInfo.BondState.Bonded);
				}
				mService = new BluetoothGattService(GattUUID.Service.BloodPressureService.getUuid(),
						BluetoothGattService.SERVICE_TYPE_PRIMARY);
				// No descriptors are added. The Client Characteristic Configuration descriptor
				// that a real Measurement characteristic has is missing, so getDescriptor for it
				// gives null in this stub.
				mService.addCharacteristic(new BluetoothGattCharacteristic(
						GattUUID.Characteristic.BloodPressureMeasurementCharacteristic.getUuid(),
						BluetoothGattCharacteristic.PROPERTY_INDICATE, 0));
				mService.addCharacteristic(new BluetoothGattCharacteristic(
						GattUUID.Characteristic.BloodPressureFeatureCharacteristic.getUuid(),
						BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
				stateMonitor.onConnectionStateChanged(StateInfo.ConnectionState.Connected);
				listener.onComplete(mAddress, null);
			}
		}, delay);
	}

	public void disconnect(final DisconnectionListener listener) {
		mHandler.removeCallbacksAndMessages(null);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				endLink();
				listener.onComplete(mAddress, null);
			}
		});
	}

	public void removeBound() {
		mStateInfo.setBonded(false);
	}

	public void setNotificationEnabled(final BluetoothGattCharacteristic characteristic, final boolean enable,
									   final CharacteristicListener listener) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!answer(characteristic, listener)) {
					return;
				}
				if (enable && GattUUID.Characteristic.BloodPressureMeasurementCharacteristic.getUuid()
						.equals(characteristic.getUuid())) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							characteristic.setValue(measurement());
							mReceiver.onCharacteristicChanged(mAddress, characteristic);
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									endLink();
								}
							}, MEASUREMENT_DELAY_MS);
						}
					}, MEASUREMENT_DELAY_MS);
				}
			}
		}, GATT_DELAY_MS);
	}

	public void readCharacteristic(final BluetoothGattCharacteristic characteristic, final CharacteristicListener listener) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (GattUUID.Characteristic.BloodPressureFeatureCharacteristic.getUuid().equals(characteristic.getUuid())) {
					characteristic.setValue(new byte[]{0x00, 0x00}); // none of the optional features
				}
				answer(characteristic, listener);
			}
		}, GATT_DELAY_MS);
	}

	public void writeCharacteristic(final BluetoothGattCharacteristic characteristic, final CharacteristicListener listener) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				answer(characteristic, listener);
			}
		}, GATT_DELAY_MS);
	}

	/** Completes a GATT operation: a success while the link is up, else a failure. */
	private boolean answer(BluetoothGattCharacteristic characteristic, CharacteristicListener listener) {
		if (mService == null) {
			listener.onComplete(mAddress, characteristic, BluetoothGatt.GATT_FAILURE, ErrorCode.NotConnected);
			return false;
		}
		listener.onComplete(mAddress, characteristic, BluetoothGatt.GATT_SUCCESS, null);
		return true;
	}

	private void endLink() {
		if (mService == null) {
			return;
		}
		mService = null;
		mStateMonitor.onConnectionStateChanged(StateInfo.ConnectionState.Disconnected);
		mReceiver.didDisconnection(mAddress);
		if (mSettings.getParameter().getBoolean(BlePeripheralSettings.Key.UseRemoveBond.name())) {
			mStateInfo.setBonded(false);
		}
	}

	/** The monitor's Blood Pressure Measurement value; SFLOATs with exponent 0 carry the plain value. */
	private static byte[] measurement() {
		int systolic = Integer.parseInt(System.getProperty("bp.systolic").trim());
		int diastolic = Integer.parseInt(System.getProperty("bp.diastolic").trim());
		String mean = System.getProperty("bp.mean");
		String pulse = System.getProperty("bp.pulse");
		Calendar time = Calendar.getInstance();
		String stamp = System.getProperty("bp.time");
		if (stamp != null) {
			try {
				time.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(stamp));
			} catch (ParseException e) {
				throw new IllegalArgumentException("bp.time: " + stamp, e);
			}
		}
		ByteBuffer value = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		value.put((byte) (pulse == null ? 0x02 : 0x06)); // time stamp, and pulse rate if given
		value.putShort((short) systolic);
		value.putShort((short) diastolic);
		value.putShort((short) (mean == null ? (systolic + 2 * diastolic) / 3 : Integer.parseInt(mean.trim())));
		value.putShort((short) time.get(Calendar.YEAR));
		value.put((byte) (time.get(Calendar.MONTH) + 1));
		value.put((byte) time.get(Calendar.DAY_OF_MONTH));
		value.put((byte) time.get(Calendar.HOUR_OF_DAY));
		value.put((byte) time.get(Calendar.MINUTE));
		value.put((byte) time.get(Calendar.SECOND));
		if (pulse != null) {
			value.putShort((short) Integer.parseInt(pulse.trim()));
		}
		return Arrays.copyOf(value.array(), value.position());
	}
}
