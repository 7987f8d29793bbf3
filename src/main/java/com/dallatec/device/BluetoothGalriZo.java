/*
 * Drives an ECG recorder over Bluetooth through a BluetoothManager link, which the constructor
 * creates and wires to three callback objects, plus a CommandSender for retried commands. Replies
 * arrive asynchronously on those callbacks, which write into dataParser or into package-private
 * fields here (latestData, filterState, firmwareVersion). Each read method clears its target,
 * sends a request, sleeps briefly and then reads the field back, so its result depends on the
 * reply arriving within that sleep. start, stop and isConnected delegate to the link; close shuts
 * both the link and the sender.
 */
package com.dallatec.device;

import android.annotation.SuppressLint;
import android.os.Handler;

import com.dallatec.stream.SampleConfig;
import com.dallatec.protocol.command.Callback;
import com.dallatec.protocol.stream.DeviceInput;
import com.dallatec.protocol.stream.EcgDataParser;
import com.dallatec.protocol.stream.SessionListener;
import com.calnenex.bluetooth.CommandRequest;
import com.calnenex.bluetooth.CommandSender;
import com.calnenex.sdk.TortaRix;
import com.calnenex.sdk.device.BaseDevice;

import java.util.HashSet;

@SuppressLint("HandlerLeak")
public class BluetoothGalriZo extends BaseDevice {

	String deviceId;

	CommandSender dataSender = null;
	/**
	 * Shared with BluetoothEventCallback, which feeds ID and ECG buffers into it.
	 */
	EcgDataParser dataParser = new EcgDataParser();

	/**
	 * Handed to dataSender as its retry count on every sendCommand.
	 */
	private int retryCount = 10;
	final Handler eventHandler = new BluetoothEventHandler(this);
	SampleConfig latestData = null;
	BluetoothManager link;

	public BluetoothGalriZo() {
		// timeout comes from BaseDevice; 100 * 1000 = 100000 in that class's unit.
		timeout = 100 * 1000;
		link = new BluetoothManager(TortaRix.getInstance().getContext());
		// The callback fields passed here are set by field initializers, which Java runs before
		// this constructor body even though they are declared further down.
		link.setDataCallback(dataCallback);
		link.setSessionListener(stateListener);
		link.setProtocolCallback(protocolListener);
		link.init();
		running = false;
		dataSender = new CommandSender(sendListener);
	}

	/** A recorder at this Bluetooth address; start opens the link to it. */
	public BluetoothGalriZo(String address) {
		// Runs the no-argument constructor first, so the link exists before the address is set on
		// it.
		this();
		link.setAddress(address);
	}
	
	boolean running = false;
	/**
	 * Holds the request built by sendCommand; each call replaces it rather than queueing.
	 */
	CommandRequest pendingRequest = null;

	CommandSender.Listener sendListener = new SendCallback(this);
	private Callback protocolListener = new EcgProtocolCallback(this);
	private SessionListener stateListener = new StateCallback(this);
	private HashSet<Integer> knownCodes = new HashSet<Integer>();
	private DeviceInput dataCallback = new BluetoothEventCallback(this);

	boolean filterPassed = false;
	private boolean closed = false;

	String firmwareVersion = "";
	long lastUpdate;
	boolean filterState = false;

	@Override
	public String getDeviceId() {
		return deviceId;
	}

	public final String readDeviceId() {
		String deviceId = null;
		// The parser is reset before the requests, so its idReady flag and its ID start fresh for
		// this read.
		dataParser.reset();
		// Up to three attempts, each followed by a 50 ms sleep, stopping early if the link drops;
		// an interrupt ends the loop. Returns null unless a non-null, non-empty ID is ready after
		// some attempt.
		for (int i = 0; i < 3 && link.isConnected(); i++) {
			link.requestDeviceId();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
			if (dataParser.idReady) {
				String value = dataParser.getDeviceId();
				if (value != null) {
					if (!value.equals("")) {
						return value;
					}
				}
			}
		}
		return deviceId;
	}

	public final SampleConfig readLatestData() {
		SampleConfig config = null;
		// Cleared first so that only a configuration delivered after this request is returned.
		latestData = null;
		// Same three-attempt, 50 ms polling as readDeviceId; returns null when nothing arrives or
		// the link is down.
		for (int i = 0; i < 3 && link.isConnected(); i++) {
			link.requestSampleConfig();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
			if (latestData != null) {

				config = latestData;
				break;
			}
		}
		return config;
	}

	public final void sendCommand(String command, int codeType) {
		// A null or empty command is ignored without any request being built.
		if (command != null && !command.equals("")) {
			CommandRequest bluetoothRequest = new CommandRequest();
			bluetoothRequest.command = command;
			bluetoothRequest.codeType = codeType;

			// The request is stored, then dataSender gets retryCount (10) and is started.
			pendingRequest = bluetoothRequest;
			dataSender.setRetryCount(retryCount);
			dataSender.start();
		}
	}

	@Override
	public boolean isFilterEnabled() {
		return filterState;
	}

	@Override
	public boolean isConnected() {
		return link.isConnected();
	}

	@Override
	public void setHandler(Handler handler) {
		super.setHandler(handler);
	}

	@Override
	public boolean start() {
		return link.start();
	}

	@Override
	public boolean stop() {
		return link.stop();
	}

	@Override
	public void close() {
		// Marks the device closed and not running before shutting the link and the sender.
		closed = true;
		running = false;
		link.close();
		dataSender.stop();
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

	public void readVersion() {
		// Cleared so a reply stored by onVersion can be told apart; the 20 ms sleep runs only if
		// no reply has arrived by the time requestVersion returns.
		firmwareVersion = "";
		boolean flag = link.requestVersion();
		if (flag) {
			
			if (firmwareVersion.equals("")) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
			String className2 = BluetoothGalriZo.class.getSimpleName();
			StringBuilder str2 = new StringBuilder();
			str2.append("get version:").append(firmwareVersion);
		} else {
			String className3 = BluetoothGalriZo.class.getSimpleName();
		}
	}
	
	@Override
	public boolean readFilterState() {
		boolean result = false;
		// Reset before the request so onFilterState supplies the value. The return value only
		// reports that the request was sent; the state itself is read through isFilterEnabled.
		this.filterState = false;
		boolean flagResponse = link.requestFilterState();
		if (flagResponse) {
			
			try {
				Thread.sleep(20);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			String className2 = BluetoothGalriZo.class.getSimpleName();
			StringBuilder str2 = new StringBuilder();
			str2.append("readFilterState:").append(this.filterState);
			result = true;
		} else {
			String className3 = BluetoothGalriZo.class.getSimpleName();
		}
		return result;
	}

	@Override
	public void setFilterEnabled(boolean enable) {
		boolean flag;
		// Only sends the enable or disable command; filterState is not updated here, so
		// isFilterEnabled keeps the value the device last reported.
		if (enable) {
			flag = link.enableFilter();
			if (flag) {
				String simpleName2 = BluetoothGalriZo.class.getSimpleName();
			}else {				
				return;
			}
		} else {
			flag = link.disableFilter();
			if (flag) {
				String simpleName3 = BluetoothGalriZo.class.getSimpleName();
			}else{				
				return;
			}
		}
	}
}
