/*
 * Stand-in for the BLE wrapper library's table of GATT UUIDs: the Bluetooth SIG's 16-bit numbers of
 * the services and characteristics that the blood-pressure module looks for, on the SIG base UUID.
 */
package blenativewrapper;

import java.util.Locale;
import java.util.UUID;

public class GattUUID {

	public enum Service {
		BloodPressureService(0x1810);

		private final UUID mUuid;

		Service(int number) {
			mUuid = fromNumber(number);
		}

		public UUID getUuid() {
			return mUuid;
		}
	}

	public enum Characteristic {
		BatteryLevelCharacteristic(0x2A19),
		CurrentTimeCharacteristic(0x2A2B),
		BloodPressureMeasurementCharacteristic(0x2A35),
		BloodPressureFeatureCharacteristic(0x2A49),
		WeightMeasurementCharacteristic(0x2A9D),
		WeightScaleFeatureCharacteristic(0x2A9E);

		private final UUID mUuid;

		Characteristic(int number) {
			mUuid = fromNumber(number);
		}

		public UUID getUuid() {
			return mUuid;
		}
	}

	static UUID fromNumber(int number) {
		return UUID.fromString(String.format(Locale.US, "%08x-0000-1000-8000-00805f9b34fb", number));
	}
}
