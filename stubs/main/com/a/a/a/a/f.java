/*
 * Stand-in for the USB-serial library's serial port.
 */
package com.a.a.a.a;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface f {

	/** Opens the port on the connection. */
	void a(UsbDeviceConnection connection) throws IOException;

	/** Sets the line up: baud rate and 8N1. */
	void b() throws IOException;

	/** Reads what has come in, waiting a short while; returns the count (0 when nothing came). */
	int a(byte[] dest) throws IOException;

	/** Writes all the bytes; returns the count. */
	int b(byte[] src) throws IOException;

	/** Closes the port; a pending read ends. */
	void a() throws IOException;
}
