package com.calnenex.device;

import android.content.Context;

import com.calnenex.config.DeviceConfig;
import com.calnenex.settings.EcgSettings;
import com.dallatec.comm.port.PortInfo;
import com.dallatec.device.BluetoothGalriZo;
import com.dallatec.device.DemoGalriZo;
import com.dallatec.device.GalriZoAdapter;
import com.dallatec.device.UsbGalriZo;
import com.dallatec.stream.DeviceProfiles;
import com.dallatec.stream.EcgManager;
import com.dallatec.stream.GalriZo;

/**
 * Creates the recorder a connection needs and attaches it to the EcgManager. Which recorder is
 * chosen by the device code set with setDisplayMode (the codes getDeviceInfo().getDeviceCode()
 * gives back): 100000 Bluetooth, 200000 headset, 400000 USB. While no such code is set, connect
 * takes the demo recorder.
 */
public final class DeviceHelper {
	private static DeviceHelper instance;

	private Context context;
	private boolean autoConnect;
	private int connectTimeout;
	private int displayMode;
	private PortInfo portInfo;

	public static synchronized DeviceHelper getInstance() {
		// Created on first use; the method is synchronized, so only one instance is made.
		if (instance == null) {
			instance = new DeviceHelper();
		}
		return instance;
	}

	public static EcgManager getEcgManager() {
		return EcgManager.getInstance();
	}

	/**
	 * Attaches a recorder of the current code, so that a handler can be set before the first
	 * connect.
	 */
	public void init(Context context) {
		this.context = context;
		if (getEcgManager().getDevice() == null) {
			// With no code set, createDevice(null, 0) gives the demo recorder.
			getEcgManager().setDevice(createDevice(null, 0));
		}
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Attaches a new recorder and starts it off the caller's thread, since starting blocks. The
	 * recorder then posts its connection messages to the handler.
	 *
	 * @param address the Bluetooth address
	 * @param type the BluetoothDevice type
	 */
	public void connect(String address, int type) {
		final GalriZo device = getEcgManager().setDevice(createDevice(address, type));
		new Thread(new Runnable() {
			@Override
			public void run() {
				// start() blocks, so it runs on its own thread and connect returns at once.
				device.start();
			}
		}, "DeviceHelper connect").start();
	}

	private GalriZo createDevice(String address, int type) {
		// Without a display mode the connect timeout names the recorder: DeviceConnector sets 100000
		// (Bluetooth) before a connect and 400000 (USB) when a USB recorder is attached, the codes the
		// recorders keep as their own timeout.
		switch (displayMode != 0 ? displayMode : connectTimeout) {
			case 100000:
				return new BluetoothGalriZo(address);
			case 200000:
				return new GalriZoAdapter();
			case 400000:
				return new UsbGalriZo();
			default:
				return new DemoGalriZo();
		}
	}

	/**
	 * Takes effect on the next init or connect; the recorder already attached is not replaced.
	 */
	public void setDisplayMode(int code) {
		this.displayMode = code;
	}

	public void setAutoConnect(boolean autoConnect) {
		this.autoConnect = autoConnect;
	}

	/**
	 * Also picks the recorder while no display mode is set.
	 */
	public void setConnectTimeout(int timeout) {
		this.connectTimeout = timeout;
	}

	public void setPortInfo(int id, String name, int type) {
		this.portInfo = new PortInfo(id, name, type);
	}

	/**
	 * The serial number the records and getDeviceInfo give.
	 */
	public void setSerialNumber(String sn) {
		// Needs a recorder already attached by init or connect.
		getEcgManager().getDevice().setSerialNumber(sn);
	}

	/**
	 * Baseline rebuild: the stream's baseline filter.
	 */
	public void setSaveMeasureDataFlag(boolean flag) {
		EcgSettings.getInstance().setFilterEnabled(flag);
		// The source reloads its config so the new filter setting applies.
		getEcgManager().getController().source.loadConfig();
	}

	public boolean getSaveMeasureDataFlag() {
		return EcgSettings.getInstance().isFilterEnabled();
	}

	/**
	 * Whether acceleration goes into the record files follows the recorder's profile.
	 */
	public static void applySampleParams(DeviceProfiles.Profile params) {
		DeviceConfig.accelerateEnabled = params.features.accelerate;
	}
}
