/*
 * Stand-in for the USB-serial library's FTDI driver: the FT-X chip of the ECG recorder (vendor
 * 0x0403, product 0x6015), one port, over bulk transfers; the chip's vendor control requests reset
 * it and set the baud rate and line. Each bulk IN packet starts with two modem status bytes,
 * which the port drops.
 */
package com.a.a.a.a;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class c implements e {

	public static final int[][] VENDOR_PRODUCTS = {{0x0403, 0x6015}};

	/** The rate the recorder's UART runs at. */
	public static final int BAUD_RATE = 115200;

	/** Vendor requests (host to device) and their numbers. */
	public static final int REQUEST_TYPE = 0x40;
	public static final int SIO_RESET = 0;
	public static final int SIO_SET_BAUD_RATE = 3;
	public static final int SIO_SET_DATA = 4;

	/** Eighths of the divisor as the chip codes them in bits 14-16. */
	private static final int[] FRACTION = {0, 3, 2, 4, 1, 5, 6, 7};

	private static final int TIMEOUT_MS = 200;

	private final UsbDevice device;
	private final f port = new Port();

	public c(UsbDevice device) {
		this.device = device;
	}

	@Override
	public UsbDevice a() {
		return device;
	}

	@Override
	public List b() {
		return Collections.singletonList(port);
	}

	/** The divisor of the 3 MHz clock for the rate: value in the low 16 bits, index above. */
	public static int divisor(int baud) {
		int eighths = (24000000 + baud / 2) / baud;
		if (eighths == 8) {
			return 0;
		}
		return eighths >> 3 | FRACTION[eighths & 7] << 14;
	}

	private final class Port implements f {
		private UsbDeviceConnection connection;
		private UsbInterface usbInterface;
		private UsbEndpoint in;
		private UsbEndpoint out;
		private volatile boolean closed;

		@Override
		public void a(UsbDeviceConnection connection) throws IOException {
			usbInterface = device.getInterface(0);
			if (!connection.claimInterface(usbInterface, true)) {
				throw new IOException("could not claim the interface");
			}
			for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
				UsbEndpoint endpoint = usbInterface.getEndpoint(i);
				if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
						in = endpoint;
					} else {
						out = endpoint;
					}
				}
			}
			if (in == null || out == null) {
				throw new IOException("no bulk endpoints");
			}
			this.connection = connection;
			closed = false;
			control(SIO_RESET, 0, 0);
		}

		@Override
		public void b() throws IOException {
			int divisor = divisor(BAUD_RATE);
			control(SIO_SET_BAUD_RATE, divisor & 0xFFFF, divisor >> 16);
			// 8 data bits, no parity, 1 stop bit
			control(SIO_SET_DATA, 8, 0);
		}

		private void control(int request, int value, int index) throws IOException {
			if (connection.controlTransfer(REQUEST_TYPE, request, value, index, null, 0, TIMEOUT_MS) < 0) {
				throw new IOException("control request " + request + " failed");
			}
		}

		@Override
		public int a(byte[] dest) throws IOException {
			UsbDeviceConnection conn = connection;
			if (closed || conn == null) {
				throw new IOException("port closed");
			}
			int packet = in.getMaxPacketSize();
			byte[] raw = new byte[Math.max(packet, dest.length / packet * packet)];
			int len = conn.bulkTransfer(in, raw, raw.length, TIMEOUT_MS);
			int count = 0;
			for (int start = 0; start < len; start += packet) {
				int n = Math.min(packet, len - start) - 2;
				if (n > 0) {
					System.arraycopy(raw, start + 2, dest, count, n);
					count += n;
				}
			}
			return count;
		}

		@Override
		public int b(byte[] src) throws IOException {
			UsbDeviceConnection conn = connection;
			if (closed || conn == null || conn.bulkTransfer(out, src, src.length, TIMEOUT_MS) < 0) {
				throw new IOException("write failed");
			}
			return src.length;
		}

		@Override
		public void a() throws IOException {
			closed = true;
			if (connection != null) {
				connection.releaseInterface(usbInterface);
				connection.close();
				connection = null;
			}
		}
	}
}
