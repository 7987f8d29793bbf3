package com.dallatec.device;

import android.content.Context;

import com.calnenex.usb.DataListener;
import com.calnenex.usb.UsbSerialController;
import com.dallatec.control.ControlCenter;
import com.dallatec.protocol.command.Callback;
import com.dallatec.protocol.stream.DeviceInput;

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
		usbController.setHandler(handler);
		usbController.setDataListener(new DataListener() {
			@Override
			public void onData(byte[] buf, int len) {
				onBytes(buf, len);
			}
		});
	}

	public void setDataCallback(DeviceInput input) {
		setDeviceInput(input);
	}

	public void setProtocolCallback(Callback callback) {
		setResponseSink(callback);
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

	public boolean requestDeviceId() {
		return queryFlash();
	}

	public boolean requestSampleConfig() {
		return queryHeartRate();
	}

	public boolean requestVersion() {
		return queryWaveform();
	}

	public boolean requestFilterState() {
		return queryDeviceTime();
	}

	public boolean enableFilter() {
		return queryEcgSetting();
	}

	public boolean disableFilter() {
		return queryDeviceStatus();
	}

	/** Opens the link when it is closed, else starts the ECG stream. */
	public boolean start() {
		if (!isConnected()) {
			reset();
			return isConnected();
		}
		return queryParamsAck();
	}

	public boolean stop() {
		return queryParams();
	}

	public void close() {
		usbController.stop();
	}
}
