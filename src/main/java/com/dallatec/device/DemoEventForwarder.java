/*
 * Bridges the demo driver to the device layer: run posts the connection and configuration messages
 * to the owner's handler, and the three data callbacks pass samples, status and acceleration on to
 * the owner's listener. Handler and listener are read from the owner on each call, so setting or
 * clearing them later takes effect at the next event.
 */
package com.dallatec.device;

import android.os.Handler;

import com.calnenex.demo.driver.DemoDriver;
import com.dallatec.protocol.device.type.LeadMode;
import com.dallatec.protocol.device.type.SensorType;
import com.dallatec.stream.DeviceProfiles;
import com.dallatec.stream.SampleConfig;
import com.dallatec.stream.buffer.EcgListeners;

/**
 * Runs when the demo driver starts: posts inserted (1002, 1), connected (1001, 2), the demo's
 * SampleConfig (1004) and device info ready (1003, 1), in the order ConnectionHandler takes them;
 * then hands the driver's data to the device's listener.
 */
final class DemoEventForwarder implements DemoDriver.Receiver {

	final DemoGalriZo owner;

	DemoEventForwarder(DemoGalriZo galriZoObj) {
		owner = galriZoObj;
	}

	@Override
	public final void run() {
		Handler handler = owner.handler;
		// With no handler, no message is posted at all, not even the 1003 that reports the device
		// ready.
		if (handler != null) {
			handler.obtainMessage(1002, 1, 0).sendToTarget();
			handler.obtainMessage(1001, 2, 0).sendToTarget();
			// A fixed demo configuration: one lead at the driver's sample rate, with battery,
			// temperature and acceleration sensors, and profile A04.
			SampleConfig config = new SampleConfig(LeadMode.ECG_1, DemoDriver.SAMPLE_RATE, 200,
					SensorType.BAT_TEMP_ACC, 8, 256, DeviceProfiles.Profile.A04);
			handler.obtainMessage(1004, config).sendToTarget();
			handler.obtainMessage(1003, 1, 0).sendToTarget();
		}
	}

	@Override
	public final void onEcg(short[] samples) {
		// The listener is read once into a local, so a release() between the null check and the
		// call cannot null it underneath.
		EcgListeners.DataSourceListener listener = owner.listener;
		if (listener != null) {
			listener.onEcgData(samples);
		}
	}

	@Override
	public final void onStatus(int battery, short temperature, boolean leadOff) {
		EcgListeners.DataSourceListener listener = owner.listener;
		if (listener != null) {
			listener.onBattery(battery);
			listener.onTemperature(temperature);
			// The lead-off flag reaches the listener's onFlag through the onStateChanged default.
			listener.onStateChanged(leadOff);
		}
	}

	@Override
	public final void onAccel(short x, short y, short z) {
		EcgListeners.DataSourceListener listener = owner.listener;
		if (listener != null) {
			listener.onAxisValues(x, y, z);
		}
	}
}
