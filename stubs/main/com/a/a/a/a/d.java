/*
 * Stand-in for the USB-serial library's probe table: which driver class serves which vendor and
 * product id. A driver class lists its ids in a static int[][] VENDOR_PRODUCTS and has a
 * (UsbDevice) constructor.
 */
package com.a.a.a.a;

import android.hardware.usb.UsbDevice;

import java.util.HashMap;
import java.util.Map;

public class d {

	private final Map<Integer, Class<? extends e>> drivers = new HashMap<>();

	/** Registers a driver class for the ids it lists. */
	public d a(Class<? extends e> driver) {
		try {
			for (int[] id : (int[][]) driver.getField("VENDOR_PRODUCTS").get(null)) {
				drivers.put(id[0] << 16 | id[1], driver);
			}
		} catch (ReflectiveOperationException ex) {
			throw new IllegalArgumentException(driver + " lists no ids", ex);
		}
		return this;
	}

	/** The driver for the device, or null when no registered class serves it. */
	public e a(UsbDevice device) {
		Class<? extends e> driver = drivers.get(device.getVendorId() << 16 | device.getProductId());
		if (driver == null) {
			return null;
		}
		try {
			return driver.getConstructor(UsbDevice.class).newInstance(device);
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
