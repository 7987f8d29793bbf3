/*
 * Stand-in for the BLE wrapper library's state of a peripheral: whether it is bonded, and the
 * callbacks through which its state changes are reported.
 */
package blenativewrapper;

public class StateInfo {

	public enum ConnectionState {
		Disconnected,
		Connected,
	}

	public enum GattConnectionState {
		Disconnected,
		Connected,
	}

	public enum DetailedState {
		Idle,
		Pairing,
		Ready,
	}

	public enum BondState {
		NotBonded,
		Bonded,
	}

	public enum AclConnectionState {
		Disconnected,
		Connected,
	}

	public interface StateMonitor {
		void onConnectionStateChanged(ConnectionState connectionState);

		void onGattConnectionStateChanged(GattConnectionState gattConnectionState);

		void onDetailedStateChanged(DetailedState detailedState);

		void onBondStateChanged(BondState bondState);

		void onAclConnectionStateChanged(AclConnectionState aclConnectionState);
	}

	private boolean mBonded;

	public boolean isBonded() {
		return mBonded;
	}

	void setBonded(boolean bonded) {
		mBonded = bonded;
	}
}
