package com.dallatec.device;

import android.content.Context;

import com.calnenex.usb.DataListener;
import com.calnenex.usb.UsbSerialController;
import com.dallatec.control.ControlCenter;

/**
 * The device protocol over the USB serial link of a UsbSerialController. The controller's
 * handler messages 4, 5 and 6 (opened, failed, closed) reach the session listener as connected,
 * error and disconnected; the bytes it reads go to the protocol.
 */
public class UsbDeviceManager extends ControlCenter {

	public final UsbSerialController usbController;

	public UsbDeviceManager(Context context) {
		super(context);
		usbController = new UsbSerialController(context);
		// The controller posts its opened, failed and closed messages (4, 5, 6) to this inherited
		// handler.
		usbController.setHandler(handler);
		usbController.setDataListener(new DataListener() {
			@Override
			public void onData(byte[] buf, int len) {
				// The length goes along with the buffer, since only the first len bytes are the
				// ones just read.
				onBytes(buf, len);
			}
		});
	}

	/** Opens the link; with permission granted it is open on return, else once the user grants it. */
	@Override
	public void onStart() {
		usbController.start();
	}

	@Override
	public void onSend(byte[] data) {
		usbController.write(data);
	}

	@Override
	public boolean isConnected() {
		return usbController.isConnected();
	}

	public void close() {
		// Stopping the controller closes the link; the handler stays set.
		usbController.stop();
	}
}
