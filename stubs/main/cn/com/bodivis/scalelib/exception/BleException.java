/*
 * Stand-in for the body-scale library's BLE error: what went wrong, in words.
 */
package cn.com.bodivis.scalelib.exception;

public class BleException {

	private final String mDescription;

	public BleException(String description) {
		mDescription = description;
	}

	public String getDescription() {
		return mDescription;
	}
}
