/*
 * Adapts the shared HeadsetAudioManager to the BaseGalriZo interface for a headset audio recorder.
 * The constructor registers a DeviceEventForwarder as the manager's audio listener and captures
 * the manager's HeadsetInfo once, and getDeviceId and sendData read that captured object. The
 * init*Codes methods write message numbers into MessageCodes static fields: 1001 for audio state,
 * 1002 for connection and 1003 for device info. Code that handles those messages matches against
 * these numbers.
 */
package com.dallatec.device;

import android.os.Handler;

import com.dallatec.common.device.type.DeviceType;
import com.dallatec.common.device.type.PowerSupply;
import com.dallatec.core.BaseGalriZo;
import com.dallatec.stream.SampleConfig;
import com.dallatec.core.model.DeviceModel;
import com.dallatec.headset.audio.AudioListener;
import com.c.a.audio.HeadsetAudioManager;
import com.dallatec.headset.audio.HeadsetInfo;
import com.dallatec.headset.audio.MessageCodes;
import com.dallatec.headset.audio.Recorder;
import com.calnenex.sdk.TortaRix;

public final class GalriZoAdapter extends BaseGalriZo {
	
	HeadsetAudioManager device;
	Recorder recorder;
	HeadsetInfo deviceInfo;
	
	String deviceName = "";
	boolean connected = false;
	
	public GalriZoAdapter(){
		timeout = 200 * 1000;
		// getInstance returns a shared manager, so the listener and handler set through this
		// adapter apply to that shared object.
		device = HeadsetAudioManager.getInstance(TortaRix.getInstance().getContext());
		device.setAudioListener(callback);
		// recorder and device refer to the same object, so start and stop act on the manager
		// directly.
		recorder = device;
		deviceInfo = device.getResult();
	}
	
	
	/**
	 * Set by its field initializer before the constructor body runs, so it is non-null when passed
	 * to setAudioListener.
	 */
	AudioListener callback = new DeviceEventForwarder(this);
	
	@Override
	public boolean readFilterState() {
		return false;
	}

	@Override
	public boolean isFilterEnabled() {
		// Reports the connected field as the filter state; nothing in this class changes it from
		// false.
		return connected;
	}

	@Override
	public boolean isConnected() {
		return device.isConnected();
	}

	@Override
	public void setHandler(Handler handler) {
		super.setHandler(handler);
		// The manager gets the same handler, so the caller's handler also receives the manager's
		// messages.
		device.setHandler(handler);
	}

	@Override
	public void setFilterEnabled(boolean enable) {
	}


	public void configure(boolean inputHigh, boolean outputHigh, int volume) {
		device.setAudioSettings(inputHigh, outputHigh, volume);
	}

	public void sendData(int model, String serialNumber) {
		device.setFastStart(model, serialNumber);
		SampleConfig config = null;
		HeadsetInfo info = deviceInfo;
		// With no HeadsetInfo, no config is built and nothing is posted. Otherwise the config
		// takes the headset's sample rate and channel count with fixed type ECG_1, battery supply
		// and model A04, and is posted as message 1004 when a handler is set.
		if (info != null) {
			int samplingRate = info.getSampleRate();
			int channelCount = info.getChannelCount();
			config = new SampleConfig(DeviceType.ECG_1,
					samplingRate, channelCount, PowerSupply.BAT, 0, 0,
					DeviceModel.A04);
		}
		if (config != null && handler != null) {
			handler.obtainMessage(1004,
					config).sendToTarget();
		}
	}

	@Override
	public boolean start() {
		return recorder.start();
	}

	@Override
	public boolean stop() {
		return recorder.stop();
	}

	@Override
	public void close() {
		device.close();
	}

	@Override
	public void initConnectStateCodes() {
		MessageCodes.connectStateMessage = 1002;
		MessageCodes.connectStateConnected = 1;
		MessageCodes.connectStateDisconnected = 2;
	}

	@Override
	public void initAudioStateCodes() {
		MessageCodes.audioStateMessage = 1001;
		MessageCodes.audioStateError = 4;
		MessageCodes.audioStateOff = 3;
		MessageCodes.audioStateOn = 2;
		MessageCodes.audioStateIdle = 1;
	}
	
	@Override
	public void initDeviceInfoCodes() {
		MessageCodes.deviceInfoMessage = 1003;
		MessageCodes.deviceInfoFailed = 0;
		MessageCodes.deviceInfoReceived = 1;
	}
	
	@Override
	public String getDeviceId() {
		// Relies on the HeadsetInfo captured at construction being non-null.
		return deviceInfo.getDeviceId();
	}
	
}
