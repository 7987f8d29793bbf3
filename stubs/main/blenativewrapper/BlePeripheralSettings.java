/*
 * Stand-in for the BLE wrapper library's connection settings: the parameters a peripheral
 * connects with, set by key name from a Bundle.
 */
package blenativewrapper;

import android.os.Bundle;

public class BlePeripheralSettings {

	public enum Key {
		AssistPairingDialog,
		UseCreateBond,
		EnableAutoPairing,
		AutoPairingPinCode,
		EnableConnectRetry,
		ConnectRetryCount,
		DiscoverServiceDelayTime,
		StableConnection,
		StableConnectionWaitTime,
		UseRemoveBond,
		UseRefreshGatt,
	}

	private final Bundle mParameter = new Bundle();

	public void setParameter(Bundle parameter) {
		mParameter.putAll(parameter);
	}

	Bundle getParameter() {
		return mParameter;
	}
}
