/*
 * Drives an ECG recorder over USB through a UsbDeviceManager, which the constructor builds and
 * wires to protocol, session, data and USB state listeners that write back into this instance's
 * package-private fields. Reads clear their target, ask the device, sleep 20 ms, then read the
 * field or parser that a callback fills. The notify methods forward battery, axis and converted
 * temperature values to the base class listener. startCollecting and stopCollecting act on the
 * manager's USB controller rather than the session.
 */
package com.dallatec.device;

import android.os.Handler;

import com.dallatec.core.BaseGalriZo;
import com.dallatec.stream.SampleConfig;
import com.dallatec.protocol.command.Callback;
import com.dallatec.protocol.stream.DeviceInput;
import com.dallatec.protocol.stream.EcgDataParser;
import com.dallatec.protocol.stream.SessionListener;
import com.calnenex.sdk.TortaRix;
import com.calnenex.usb.connection.UsbStateListener;

public class UsbGalriZo extends BaseGalriZo {
	
    public static final String TAG = UsbGalriZo.class.getSimpleName();
    
    String deviceId;

    EcgDataParser parser = new EcgDataParser();
    
    UsbDeviceManager device;
    
    String firmwareVersion = "";
    
    boolean filterEnabled = false;
    
    long lastUpdate;
    
    boolean stopped = false;
    
    Callback protocolListener = new UsbProtocolCallback(this);
	
	SessionListener stateListener = new UsbConnectionListener(this);
    
    SampleConfig latestData = null;
    
    DeviceInput dataCallback = new UsbDataCallback(this);
    
    boolean shutdown = false;
    
    public UsbGalriZo() {
    	// 400 * 1000 = 400000 in the base class's timeout unit, four times the Bluetooth device's
    	// value.
    	timeout = 400 * 1000;
    	
    	device = new UsbDeviceManager(TortaRix.getInstance().getContext());
    	device.setDataCallback(dataCallback);
    	device.setSessionListener(stateListener);
    	device.setProtocolCallback(protocolListener);
    	// deviceListener is set by its field initializer before this body runs, even though it is
    	// declared below.
    	device.usbController.setListener(deviceListener);
    	stopped = false;
    }
    
    private UsbStateListener deviceListener = new UsbDeviceListener(this);

    @Override
    public boolean isFilterEnabled() {
        return filterEnabled;
    }

    @Override
    public void setFilterEnabled(boolean flag) {
        // Only sends the command; filterEnabled is not changed here.
        if (flag) {
            boolean flag2 = device.enableFilter();
            if(!flag2){
            	return;
            }
        } else {
            boolean flag3 = device.disableFilter();
            if(!flag3){
            	return;
            }
        }
    }
	
	public String readDeviceId() {
		String deviceId = null;
		parser.reset();
		// Up to three attempts: the loop stops when the device is disconnected, skips the sleep
		// when a request fails to send, and returns the first non-empty ID, or null otherwise.
		// Unlike the Bluetooth version, it checks no idReady flag.
		for (int i = 0; i < 3; i++) {
			if (!device.isConnected()) {
				break;
			}
			boolean flag = device.requestDeviceId();
			if (!flag) {
				continue;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			String value = parser.getDeviceId();
			if (value != null) {
				if (!value.equals("")) {
					return value;
				}
			}
		}
		return deviceId;
	}
	
	public SampleConfig readLatestData() {
		SampleConfig sample = null;
		latestData = null;
		// Same loop shape. A failed request uses up an attempt without waiting, so three send
		// failures return null at once.
		for (int i = 0; i < 3; i++) {
			if (!device.isConnected()){
				break;
			}
			boolean flagResult = device.requestSampleConfig();
			if (!flagResult) {
				continue;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			if (latestData != null) {
				sample = latestData;
				break;
			}
		}
		return sample;
	}
	
	public String readVersion() {
		firmwareVersion = "";
		// The 20 ms wait runs only if no callback has filled firmwareVersion yet. The method
		// returns the field, which stays empty if no reply arrived in time.
		boolean flagResult = device.requestVersion();
		if (flagResult) {
			if (firmwareVersion.equals("")) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
			new StringBuilder().append("get version:").append(firmwareVersion);
		}
		return firmwareVersion;
	}
	
	@Override
	public boolean readFilterState() {
		boolean result = false;
		// Returns true when the request was sent; the state itself is left in filterEnabled for
		// isFilterEnabled.
		this.filterEnabled = false;
		boolean flagResult = device.requestFilterState();
		if (flagResult) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			new StringBuilder().append("readFilterState:").append(this.filterEnabled);
			result = true;
		}
		return result;
	}
	
	public void startCollecting() {
		device.usbController.start();
	}
	
	public void stopCollecting() {
		device.usbController.stop();
	}
	
	@Override
	public String getDeviceId() {
		return deviceId;
	}
	
	@Override
	public boolean isConnected() {
		return device.isConnected();
	}

	void notifyBattery(int value) {
		if (listener != null) {
			listener.onBattery(value);
		}
	}
	
	void notifyAcceleration(short value1, short value2, short value3) {
		if (listener != null) {
			listener.onAxisValues(value1, value2, value3);
		}
	}
	
	/**
	 * Converts a raw temperature reading with the parser before forwarding; the cast keeps only the
	 * low 16 bits.
	 */
	void notifyTemperature(short value) {
		short res = (short) parser.convertValue(value);
		if (listener != null) {
			listener.onTemperature(res);
		}
	}
	
	@Override
	public void setHandler(Handler handler) {
		super.setHandler(handler);
	}
	
	@Override
	public boolean start() {
		return device.start();
	}
	
	@Override
	public boolean stop() {
		return device.stop();
	}
	
	@Override
	public void close() {
		boolean stopResult = false;
		shutdown = true;
		stopped = false;
		// Up to three stop attempts, with no further tries once one succeeds; the device is closed
		// whether or not any stop succeeded.
		for (int i = 0; i < 3; i++) {
			if (!stopResult) {
				stopResult = device.stop();
			}
		}
		device.close();
	}
	
	@Override
	public void initConnectStateCodes() {}
	@Override
	public void initAudioStateCodes() {}
	@Override
	public void initDeviceInfoCodes() {}
}
