/*
 * Holds the process-wide connection state as static flags (scanning, connecting, connected, ECG
 * receiving, recording, record ready) plus the shared device helper and ECG manager, and exposes
 * scan, connect, record and disconnect operations on them. init must run first: it makes
 * ConnectionHandler the manager's message handler, EcgDataReceiver its data listener and
 * RecordStreamListener its record callback, so later device events land in those classes.
 * connectDevice or a USB insertion sets connecting, ConnectionHandler sets connected after the
 * device-info check, and disconnect resets the flags, releases the device and posts a callback.
 * Recording runs from startRecord to stopRecord, which EcgDataReceiver also calls once a timed
 * record mode is full.
 */
package com.calnenex.osdk.connection;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.dallatec.stream.GalriZo;
import com.dallatec.stream.EcgManager;
import com.dallatec.stream.SampleConfig;
import com.calnenex.bluetooth.BluetoothScanner;
import com.calnenex.bluetooth.DefaultBluetoothScanner;
import com.calnenex.device.DeviceHelper;
import com.calnenex.osdk.EcgOpenApi;
import com.calnenex.osdk.EcgOpenApiCallback;
import com.calnenex.osdk.beans.ConnectErr;
import com.calnenex.osdk.beans.Record;
import com.calnenex.osdk.ecgbrowser.RealTimeEcgBrowser;
import com.calnenex.osdk.util.AppLogger;
import com.calnenex.osdk.util.NumberUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class DeviceConnector {
	private static final String TAG = DeviceConnector.class.getSimpleName();
	
	/** 蓝牙管理 */
	private static BluetoothScanner bluetoothManager;
 
	/** 扫描状态 */
	private static boolean scanning = false;
	/** 正在连接状态 */
	private static boolean connecting = false;
	/** 已连接状态 */
	private static boolean connected = false;
	/** ecg数据接收中状态 */
	protected static boolean ecgReceiving = false;
	/** 记录中状态 */
	private static boolean recording = false;
	/** 记录准备中状态（准备完毕后才可开始记录） */
	private static boolean recordReady = false;
	
	/**
	 * Stays 500 until ConnectionHandler replaces it with the sample config's ECG rate on
	 * connection.
	 */
	private static int samplesPerSecond = 500;
	private static SampleConfig sampleConfig;

	private static DeviceHelper deviceHelper;
	private static EcgManager ecgController;

	/**
	 * Multiplier applied to every raw ECG sample in EcgDataReceiver.onEcg; 1 until setSampleConfig
	 * replaces it.
	 */
	public static float ecgScale = 1f;
	
	/**
	 * Assigns the deviceHelper and ecgController that the other methods here use, and wires the
	 * three event receivers into the controller.
	 */
	public static void init(Context context) {
		deviceHelper = DeviceHelper.getInstance();
		deviceHelper.init(context);
		
		//连接参数
		sampleConfig = SampleConfig.getCurrent();
		ecgController = DeviceHelper.getEcgManager();

		deviceHelper.setAutoConnect(true);
		// 100000 ms, the same value connectDevice sets; extendTimeout raises it to 400000 ms.
		deviceHelper.setConnectTimeout(100000);
		ecgController.setHandler(ConnectionHandler.getInstance());
		ecgController.registerListeners(EcgDataReceiver.getInstance());
		// Record completion is routed to RecordStreamListener, not to RecordManager.
		ecgController.setCallback(RecordStreamListener.getInstance());

	}

	/**
	 * Stores the config and copies it into the current global config, then pushes its params to
	 * the helper and controller; if that last step throws, the exception is printed while the
	 * stored config and ecgScale keep the new values.
	 */
	public static void setSampleConfig(SampleConfig sampleConfig1) {
		AppLogger.info(TAG, "ecg采样率:" + sampleConfig1.getEcgSampleRate() + ",acc采样率:" + sampleConfig1.getAccSampleRate());
		sampleConfig = sampleConfig1;
		SampleConfig.applyFrom(sampleConfig);
		ecgScale = sampleConfig.getEcgScale();
		try {
			DeviceHelper.applySampleParams(SampleConfig.getCurrent().getParams());
			EcgManager.getInstance().getController().applyConfig();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 手动开始记录
	 */
	public static synchronized boolean startRecord() {
		// The Record row is inserted before recording starts, and its id and creation time name
		// the output file under the cache dir; any exception returns false with recording cleared.
		try {
			Record record = RecordManager.createRecord();
			long id = NumberUtils.toLong(record.id);
			// 开始记录
			ecgController.startRecording(id, EcgOpenApi.getCacheDir() + "/" + record.createRecordTime);
			recording = true;
			AppLogger.info(TAG, "手动 开始记录");
			return true;
		} catch (Exception e) {
			AppLogger.error(TAG, e);
			recording = false;
			return false;
		}
	}

	/**
	 * 手动停止记录
	 */
	public static synchronized boolean stopRecord() {
		// Returns true as a no-op when not connected or not recording, so a repeat call, such as
		// EcgDataReceiver's call once the timed limit is reached, changes nothing.
		if (!connected || !recording) {
			return true;
		}
		// Flags are cleared before flushing, so EcgDataReceiver stops forwarding ECG even if flush
		// throws; a failed flush returns false with the flags already cleared.
		recording = false;
		recordReady = false;
		try {
			// 结束记录
			ecgController.flush();
			AppLogger.info(TAG, "主动 结束记录");
		} catch (IOException e) {
			AppLogger.error(TAG, e);
			return false;
		}
		return true;
	}

	/**
	 * 延长连接超时时间
	 */
	public static void extendTimeout() {
		deviceHelper.setConnectTimeout(400000);
	}

	/**
	 * 断开连接
	 */
	public static synchronized void disconnect(ConnectErr connectErr) {
		// With neither flag set the call only logs, so a second disconnect for the same session
		// does nothing more.
		if (!connected && !connecting) {
			Log.e("disconnect", "断开连接失败：设备没有连接");
			return;
		}
		AppLogger.info(TAG, "断开连接--" + connectErr.getMsg());
		// The scan stops and the heartbeat is cancelled before the flags are reset.
		stopScan();
		ConnectionHandler.getInstance().stopHeartbeat();
		
		scanning = false;
		connecting = false;
		connected = false;
		recording = false;
		ecgReceiving = false;

		// The callback is read before teardown and posted to the main thread after it.
		EcgOpenApiCallback.ConnectCallback callback = ConnectionHandler.getInstance().getCallback();
		// 断开连接，清除之前的状态
		try {
			// All teardown steps share one try, so an exception skips the remaining steps; it is
			// logged and the callback is still posted.
			ecgController.release();
			ecgController.getDevice().close(); //直接关闭串口 
			ecgController.stop();
			ecgController.flush();
		} catch (Exception e) {
			AppLogger.error(TAG, e);
		}

		if (callback != null) {
			// 通知application用户回调
			EcgOpenApi.mainHandler.post(new DisconnectNotifier(callback, connectErr));
		}

	}

	/**
	 * 切换采集心电的模式
	 */
	public static void switchEcgMode(boolean ecgMode){
		// Acts only on an open device: stops the stream, waits 200 ms, sets raw mode, waits 200 ms
		// and restarts, blocking the caller about 400 ms; an interrupt only shortens a wait.
		GalriZo device = ecgController.getDevice();
		if(device != null && device.isOpen()) {
			device.stopStream();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
			device.setRawMode(ecgMode);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
			device.startStream();
		}
	}
	
	/**
	 * 检查原始数据状态
	 */
	public static boolean checkEcgStatus() {
		// Same stop, wait, restart pattern; returns the filter mode only when requestEcgMode
		// succeeds, and false for a closed device or a refused request.
		GalriZo device = ecgController.getDevice();
		boolean isEcgFilter = false;
		if(device != null && device.isOpen()) {
			device.stopStream();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(device.requestEcgMode()){
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				isEcgFilter = device.isFilterMode();
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			device.startStream();
		}
		return isEcgFilter;
	}
	/**
	 * 蓝牙初始化
	 */
	public static synchronized BluetoothScanner initBluetooth(EcgOpenApiCallback.BluetoothCallback bluetoothCallback) {
		// The scanner is created once and reused; each call replaces its listener, so only the
		// latest BluetoothCallback receives scan events.
		if (bluetoothManager == null) {
			bluetoothManager = new DefaultBluetoothScanner(deviceHelper.getContext());
		}
		bluetoothManager.setListener(new BluetoothScanListener(bluetoothCallback));
		return bluetoothManager;
	}

	/**
	 * 蓝牙ready
	 */
	public static boolean isBluetoothReady() {
		// Reports ready when no scanner has been created yet.
		return bluetoothManager != null ? bluetoothManager.isReady() : true;
	}

	/**
	 * 开启蓝牙
	 */
	@SuppressLint("MissingPermission")
	public static void enableBluetooth() {
		// Requires initBluetooth to have run; does nothing when the scanner has no adapter.
		if (bluetoothManager.getAdapter() != null){
			bluetoothManager.getAdapter().enable();
		}
	}

	/**
	 * 扫描蓝牙
	 */
	public static synchronized void startScan() {
		// A pending connection is cancelled through disconnect with 80010 before scanning; without
		// a scanner nothing starts and scanning stays false.
		stopScan();
		if (connecting) {
			//抛出异常（正在连接的设备取消连接）
			disconnect(new ConnectErr(80010, "开始搜索蓝牙，取消正在连接中的设备（还未连接上）"));
		}

		if(bluetoothManager != null) {
			bluetoothManager.startScan();
			DeviceConnector.scanning = true;
		} 

	}

	/**
	 * 停止扫描蓝牙
	 */
	public static synchronized void stopScan() {
		// The scanner is only called while a scan is marked running; onFinished also clears the
		// flag through clearScanning.
		if (bluetoothManager != null && scanning) {
			bluetoothManager.stopScan();
			DeviceConnector.scanning = false;
		}
	}
	
	/**
	 * 连接蓝牙设备
	 * @param deviceName 设备名字
	 * @param type 设备类型（普通还是Ble）
	 */
	public static void connectDevice(String deviceName, int type) {
		stopScan();
		// Refuses while connecting, connected or recording; by then the scan has already been
		// stopped.
		if (connecting || connected || recording) {
			Log.e(TAG, "连接蓝牙 - "+deviceName+" 失败,当前状态异常，取消连接!");
			return;
		}
		AppLogger.info(TAG, "连接蓝牙 - "+deviceName+", 类型："+type);
		
		deviceHelper.setConnectTimeout(100 * 1000); //连接超时100s
		deviceHelper.connect(deviceName,type);
		// connecting is set only after the connect request, and from then on disconnect will act
		// on this attempt.
		DeviceConnector.connecting = true;
		
	}

	/**
	 * 设置监听器
	 */
	public static void setConnectCallback(EcgOpenApiCallback.ConnectCallback callback) {
		ConnectionHandler.getInstance().setCallback(callback);
	}
	public static void setRecordCallback(EcgOpenApiCallback.RecordCallback callback) {
		EcgDataReceiver.getInstance().setRecordCallback(callback);
		// Both receivers get the same callback, so live data and finished records reach one
		// listener.
		RecordStreamListener.getInstance().setRecordCallback(callback);
	}

	/**
	 * 是否已经连接上
	 */
	public static boolean isConnected() {
		return connected;
	}
	/**
	 * Only sets true; disconnect is where it goes back to false.
	 */
	public static void setConnected() {
		connected = true;
	}

	/**
	 * 是否采集中
	 */
	public static boolean isRecording() {
		return recording;
	}

	/**
	 * 是否完全准备好,开始采集心电数据
	 */
	public static boolean isRecordReady() {
		return recordReady;
	}

	/**
	 * 是否接收到ecg数据
	 */
	public static boolean isEcgReceiving() {
		return ecgReceiving;
	}
	public static void clearEcgReceiving() {
		// Cleared on each connection; onEcg sets it true on the first packet.
		DeviceConnector.ecgReceiving = false;
	}
	public static void clearScanning() {
		DeviceConnector.scanning = false;
	}

	public static void setRecording(boolean recording) {
		DeviceConnector.recording = recording;
	}

	public static void setRecordReady(boolean recordReady) {
		DeviceConnector.recordReady = recordReady;
	}

	public static void setConnecting(boolean connecting) {
		DeviceConnector.connecting = connecting;
	}
	
	public static int getSamplesPerSecond() {
		return samplesPerSecond;
	}
	
	public static void setSamplesPerSecond(int samplesPerSecond) {
		DeviceConnector.samplesPerSecond = samplesPerSecond;
	}

	public static SampleConfig getSampleConfig() {
		return sampleConfig;
	}

	public static EcgManager getEcgController() {
		return ecgController;
	}
	
	public static DeviceHelper getDeviceHelper() {
		return deviceHelper;
	}

	public static void setEcgBrowser(RealTimeEcgBrowser browser){
		// May be null; onEcg then skips display.
		EcgDataReceiver.getInstance().ecgBrowser = browser;
	}

	/**
	 * 判断插上的usb设备
	 */
	public static boolean isUsbDeviceAttached(Context context) {
		// Returns true at the first attached USB device with vendor 0x0403 and product 0x6015, and
		// false when none match or none are attached.
		UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList(); //枚举所有的usb设备

		Iterator<UsbDevice> it = deviceList.values().iterator();
		while(it.hasNext()){
			UsbDevice mDevice = it.next();
			int vendor = mDevice.getVendorId();
			int product = mDevice.getProductId();
			if(vendor == 0x0403 && product == 0x6015){
				return true;
			}
		}
		return false;
	}

	/**
	 * Forwards scanner events to the user callback, skipping each one when the callback is null;
	 * onFinished also clears the scanning flag so a later stopScan leaves the scanner alone.
	 */
	private static final class  BluetoothScanListener implements BluetoothScanner.Listener {
		EcgOpenApiCallback.BluetoothCallback callback;
		
		public BluetoothScanListener(EcgOpenApiCallback.BluetoothCallback bluetoothCallback) {
			super();
			this.callback = bluetoothCallback;
		}

		@Override
		public final void onStart() {
			if(callback != null){
				callback.start();
			}
		}

		@Override
		public final void onFinished() {
			if(callback != null){
				callback.finished();
			}
			clearScanning();
		}

		@Override
		public final void onDeviceFound(BluetoothDevice bluetoothDevice) {
			if(callback != null){
				// Each found device is reported with a fixed second argument of 0.
				callback.foundNewDevice(bluetoothDevice, 0);
			}
		}

	}

}
