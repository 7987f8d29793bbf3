/*
 * Stand-in for the C208 oximeter library's invoker. It plays the oximeter itself: the device is
 * there when the run gives its readings in the system property "oximeter.readings" (for example
 * "98/72,97/75": SpO2/pulse rate pairs), and optionally its name in "oximeter.name". A bind finds it,
 * and then, like a connection, receives one reading a second. Answers arrive on the main looper.
 */
package com.choicemmed.c208blelibrary.cmd.invoker;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.choicemmed.c208blelibrary.Device.C208Device;
import com.choicemmed.c208blelibrary.cmd.listener.C208BindDeviceListener;
import com.choicemmed.c208blelibrary.cmd.listener.C208ConnectDeviceListener;

public class C208Invoker {

	private static final long FIND_DELAY_MS = 500;
	private static final long READING_INTERVAL_MS = 1000;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * The context is ignored: this stub takes the oximeter from system properties rather than
	 * finding it over Bluetooth as the library does.
	 */
	public C208Invoker(Context context) {
	}

	public void bindDevice(final C208BindDeviceListener listener) {
		final String readings = System.getProperty("oximeter.readings");
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (readings == null) {
					listener.onBindDeviceFail("no oximeter found");
					return;
				}
				listener.onBindDeviceSuccess(new C208Device(System.getProperty("oximeter.name", "C208S"), "8C:DE:52:00:20:08"));
				send(readings, new Reading() {
					@Override
					public void onDataResponse(int spo2, int pulseRate) {
						listener.onDataResponse(spo2, pulseRate);
					}
				});
			}
		}, FIND_DELAY_MS);
	}

	public void connectDevice(C208Device device, final C208ConnectDeviceListener listener) {
		final String readings = System.getProperty("oximeter.readings", "");
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				listener.onConnectedDeviceSuccess();
				send(readings, new Reading() {
					@Override
					public void onDataResponse(int spo2, int pulseRate) {
						listener.onDataResponse(spo2, pulseRate);
					}
				});
			}
		}, FIND_DELAY_MS);
	}

	private interface Reading {
		void onDataResponse(int spo2, int pulseRate);
	}

	/** Sends the readings ("SpO2/pulse" pairs separated by commas), one a second. */
	private void send(String readings, final Reading listener) {
		String[] items = readings.trim().isEmpty() ? new String[0] : readings.trim().split("\\s*,\\s*");
		for (int i = 0; i < items.length; i++) {
			final String[] pair = items[i].split("/");
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					listener.onDataResponse(Integer.parseInt(pair[0].trim()), Integer.parseInt(pair[1].trim()));
				}
			}, (i + 1) * READING_INTERVAL_MS);
		}
	}
}
