/*
 * Simulates a device with a DemoDriver and has no filter support. start hands a DemoEventForwarder
 * for this instance to the driver, isConnected reports whether the driver is running, and the ID
 * comes from the driver. start, stop, getDeviceId and close each sleep 100 ms around their driver
 * calls.
 */
package com.dallatec.device;

import android.os.Handler;

import com.dallatec.core.BaseGalriZo;
import com.calnenex.demo.driver.DemoDriver;

public final class DemoGalriZo extends BaseGalriZo {
	
	private DemoDriver driver = new DemoDriver();
	
	private long lastCheck = 0L;
	
	@Override
	public boolean readFilterState() {
		return false;
	}

	@Override
	public boolean isFilterEnabled() {
		return false;
	}
	
	@Override
	public boolean start() {
		try {
			// An interrupt is printed and ignored, so start still proceeds to the driver.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		DemoEventForwarder task = new DemoEventForwarder(this);
		return driver.start(task);
	}
	
	@Override
	public boolean stop() {
		driver.stop();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Reports success whatever the driver did.
		return true;
	}
	
	@Override
	public String getDeviceId() {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return driver.getDeviceId();
	}
	
	/**
	 * Posts disconnected (1002, 2) then audio off (1001, 3), 100 ms apart, the same codes
	 * GalriZoAdapter sets in MessageCodes.
	 */
	@Override
	public void close() {
		// The driver stops before any message is posted. The handler is read again before the
		// second message, so a handler cleared during the first sleep is seen.
		driver.stop();
		Handler handler = this.handler;
		if (handler != null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			handler.obtainMessage(1002, 2, 0)
					.sendToTarget();
		}
		handler = this.handler;
		if (handler != null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			handler.obtainMessage(1001, 3,
					0).sendToTarget();
		}
	}
	
	@Override
	public boolean isConnected() {
		return driver.isRunning();
	}
	
	@Override
	public void initConnectStateCodes() {
	}

	@Override
	public void initAudioStateCodes() {
	}

	@Override
	public void initDeviceInfoCodes() {
	}
	
	@Override
	public void setFilterEnabled(boolean enable) {
	}
}
