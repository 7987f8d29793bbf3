/*
 * Stand-in for the BLE wrapper library's scan result: a peripheral that a scan found.
 */
package blenativewrapper;

public class DiscoverPeripheral {

	private final String mAddress;

	DiscoverPeripheral(String address) {
		mAddress = address;
	}

	public String getAddress() {
		return mAddress;
	}
}
