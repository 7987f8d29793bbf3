/*
 * Stand-in for the USB-serial library's serial device (its driver for one attached USB device).
 */
package com.a.a.a.a;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface e {

	/** The USB device this driver serves. */
	UsbDevice a();

	/** Its serial ports, each an f. */
	List b();
}
