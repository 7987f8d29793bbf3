package com.dallatec.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the FTDI FT-X USB-serial chip (vendor 0x0403, product 0x6015) of the ECG recorder, a
 * device, played through Robolectric's UsbManager: plugging it in adds it to the device list and
 * broadcasts the attach, and its two shadows play the system's part. Connection answers a
 * UsbDeviceConnection's control requests (reset, baud rate, line) and bulk transfers: OUT bytes
 * reach fromHost, IN reads get 64-byte packets of two status bytes and up to 62 bytes of what
 * toHost queued, or the two status bytes alone after the timeout. The chip passes bytes only once
 * the host set its rate, 115200 baud. Permission plays the permission dialog: the user answers
 * `allowed`. Tests and the host example name both shadows in their Config.
 */
public class FtdiChip {

	private static final Map<String, FtdiChip> PLUGGED = new ConcurrentHashMap<>();
	private static int count;

	public final UsbDevice device;
	/** The user's answer to the permission dialog. */
	public volatile boolean allowed = true;
	/** What the host wrote, when fromHost keeps it. */
	public final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private volatile boolean lineSet;

	public FtdiChip() {
		UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0xFF, 0xFF);
		usbInterface.setEndpoints(new UsbEndpoint[]{
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 45);
		configuration.setInterfaces(new UsbInterface[]{usbInterface});
		device = new UsbDevice.Builder("/dev/bus/usb/001/" + (100 + ++count), 0x0403, 0x6015, 0, 0, 0,
				"FTDI", "FT230X Basic UART", "10.00", new UsbConfiguration[]{configuration}, "DT0" + count,
				false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "DT0" + count;
					}
				});
	}

	public void plug() {
		PLUGGED.put(device.getDeviceName(), this);
		// a phone the recorder plugs into is a USB host
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
		shadowOf(usbManager()).addOrUpdateUsbDevice(device, false);
		broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
	}

	public void unplug() {
		PLUGGED.remove(device.getDeviceName());
		shadowOf(usbManager()).removeUsbDevice(device);
		broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
	}

	private static UsbManager usbManager() {
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}

	private void broadcast(String action) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
	}

	/** Queues bytes for the host to read. */
	public void toHost(byte[] bytes) {
		synchronized (pending) {
			pending.write(bytes, 0, bytes.length);
			pending.notifyAll();
		}
	}

	/** Bytes the host wrote. */
	protected void fromHost(byte[] bytes, int len) {
		synchronized (received) {
			received.write(bytes, 0, len);
		}
	}

	private int control(int requestType, int request, int value, int index) {
		if (requestType == 0x40 && request == 3) {
			lineSet = value == 26 && index == 0; // 3 MHz / 26 = 115200 baud
		}
		return 0;
	}

	private int bulkIn(byte[] buffer, int length, int timeout) {
		byte[] data;
		synchronized (pending) {
			if (pending.size() == 0 || !lineSet) {
				pause(pending, timeout);
			}
			int room = length / 64 * 62;
			byte[] all = lineSet ? pending.toByteArray() : new byte[0];
			data = java.util.Arrays.copyOf(all, Math.min(all.length, room));
			pending.reset();
			pending.write(all, data.length, all.length - data.length);
		}
		int len = 0;
		for (int i = 0; i == 0 || i < data.length; i += 62) {
			buffer[len++] = 0x01;
			buffer[len++] = 0x60;
			int n = Math.min(62, data.length - i);
			System.arraycopy(data, i, buffer, len, n);
			len += n;
		}
		return len;
	}

	private static void pause(Object lock, int timeout) {
		synchronized (lock) {
			try {
				lock.wait(timeout);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private static FtdiChip of(UsbDeviceConnection connection) {
		UsbDevice device = ReflectionHelpers.getField(connection, "mDevice");
		return PLUGGED.get(device.getDeviceName());
	}

	/** The chip's side of a connection; -1 once it is unplugged. */
	@Implements(UsbDeviceConnection.class)
	public static class Connection {
		@RealObject
		private UsbDeviceConnection real;

		@Implementation
		protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
			return of(real) != null;
		}

		@Implementation
		protected boolean releaseInterface(UsbInterface usbInterface) {
			return true;
		}

		/**
		 * Buffer and length are ignored and 0 comes back. An IN control request, such as a status
		 * read, gets no bytes here, unlike Android, which fills the buffer and returns the count.
		 */
		@Implementation
		protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
			FtdiChip chip = of(real);
			return chip == null ? -1 : chip.control(requestType, request, value, index);
		}

		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			FtdiChip chip = of(real);
			if (chip == null) {
				pause(this, timeout);
				return -1;
			}
			if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
				return chip.bulkIn(buffer, length, timeout);
			}
			if (chip.lineSet) {
				chip.fromHost(buffer, length);
			}
			return length;
		}
	}

	/** The permission dialog: it grants when the plugged-in chip is allowed, and answers the app's intent. */
	@Implements(UsbManager.class)
	public static class Permission extends ShadowUsbManager {
		@Implementation
		protected void requestPermission(UsbDevice device, PendingIntent intent) throws PendingIntent.CanceledException {
			FtdiChip chip = PLUGGED.get(device.getDeviceName());
			boolean granted = chip != null && chip.allowed;
			if (granted) {
				grantPermission(device);
			}
			// The PendingIntent is sent inside the call. Android instead shows a dialog and sends
			// it only after the user has chosen.
			intent.send(RuntimeEnvironment.getApplication(), 0, new Intent()
					.putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
		}
	}
}
