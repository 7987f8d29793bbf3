package com.dallatec.device;

import android.os.Handler;

import com.c.a.audio.AudioResult;
import com.dallatec.common.device.type.DeviceType;
import com.dallatec.common.device.type.PowerSupply;
import com.dallatec.core.model.DeviceModel;
import com.dallatec.headset.audio.AudioListener;
import com.dallatec.stream.SampleConfig;
import com.dallatec.stream.buffer.EcgListeners;

/**
 * Hands the headset's samples to the attached source and, once its information is read, posts the
 * 1004 SampleConfig built from it (before the headset posts 1003).
 */
final class DeviceEventForwarder implements AudioListener {

	final GalriZoAdapter owner;

	DeviceEventForwarder(GalriZoAdapter owner) {
		this.owner = owner;
	}

	@Override
	public void onSamples(short[] samples) {
		// Null until a source is attached; samples before then are dropped.
		EcgListeners.DataSourceListener listener = owner.listener;
		if (listener != null) {
			listener.onEcgData(samples);
		}
	}

	@Override
	public void onDeviceInfo(AudioResult result) {
		Handler handler = owner.handler;
		if (handler != null) {
			// Battery only, with capacity and unit 0. The channel count goes in the sample
			// window's position.
			handler.obtainMessage(1004, new SampleConfig(DeviceType.ECG_1, result.getSampleRate(),
					result.getChannelCount(), PowerSupply.BAT, 0, 0, DeviceModel.A04)).sendToTarget();
		}
	}
}
