/*
 * Receives status messages from the ECG manager, which DeviceConnector.init registers as this
 * handler, and turns them into connection state changes. The message groups are connection
 * progress or loss, USB attach or detach, the device-info result that completes a connection, and
 * a new sample configuration. A good device-info result checks the serial number prefix, starts
 * the controller, stores the serial and sample rate, marks DeviceConnector connected, starts the
 * heartbeat thread and posts the connect notification to the main thread. Each failure path ends
 * in DeviceConnector.disconnect, which calls stopHeartbeat. The heartbeat thread watches
 * EcgDataReceiver's last data time and disconnects after 20 seconds without ECG packets.
 */
package com.calnenex.osdk.connection;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dallatec.comm.port.PortInfo;
import com.dallatec.stream.GalriZo;
import com.dallatec.stream.SampleConfig;
import com.calnenex.osdk.EcgOpenApi;
import com.calnenex.osdk.EcgOpenApiCallback;
import com.calnenex.osdk.beans.ConnectErr;
import com.calnenex.osdk.util.AppLogger;

import java.io.IOException;
import java.util.Locale;

/**
 * 用于管理设备（蓝牙）的状态
 */
public class ConnectionHandler extends Handler{
	private static final String TAG = ConnectionHandler.class.getSimpleName();
	
	private static ConnectionHandler instance;
	/**
	 * Null means nobody receives the connect notification; DeviceConnector.disconnect reads the
	 * same field through getCallback to post its disconnect notice.
	 */
	EcgOpenApiCallback.ConnectCallback callback;

	//心跳
	private HeartbeatThread heartbeatThread;

	private ConnectionHandler(){
	}
	/**
	 * 单例模式
	 */
	protected static ConnectionHandler getInstance(){
		// Double-checked creation: the outer test skips locking once the instance exists, and the
		// inner test stops two racing threads from each creating one.
		if (instance == null) {
			synchronized (ConnectionHandler.class) {
				if (instance == null) {
					instance = new ConnectionHandler();
				}
			}
		}
		return instance;
	}
	
	protected final void setCallback(EcgOpenApiCallback.ConnectCallback callback) {
		this.callback = callback;
	}
	protected final EcgOpenApiCallback.ConnectCallback getCallback() {
		return callback;
	}
	
	@Override
	public void handleMessage(Message msg) {
		// msg.what selects the event group and arg1 the state within it; unmatched values of
		// either fall through with no effect.
		switch (msg.what) {
			case 1001:
				switch (msg.arg1) {
					case 1:
						AppLogger.info(TAG, "连接中...");
						break;
					case 2:
						AppLogger.info(TAG, "连接成功");
						// Only a device of type 200000 casts msg.obj to PortInfo and stores its
						// id, name and type in the device helper; other types store nothing here.
						GalriZo device = DeviceConnector.getEcgController().getDevice();
						switch (device.getType()){
							case 200000:
								PortInfo portInfo = (PortInfo) msg.obj;
								DeviceConnector.getDeviceHelper().setPortInfo(portInfo.id, portInfo.name, portInfo.type);
								break;
						}
						break;
					// Loss (3) and failure (4) both disconnect with code 80010 and differ only in
					// their message text.
					case 3:
						DeviceConnector.disconnect(new ConnectErr(80010, "连接丢失"));
						break;
					case 4:
						//connectFail
						DeviceConnector.disconnect(new ConnectErr(80010, "连接失败"));
						break;
				}
				break;
			case 1002:
				final int usbConnectionState = msg.arg1;
				final int usbConnectionType = msg.arg2;
				switch (usbConnectionState) {
					case 1:
						//usb设备已经insert
						DeviceConnector.setConnecting(true);
						AppLogger.info(TAG, "检测到USB插入设备");
						break;
					case 2:
						DeviceConnector.disconnect(new ConnectErr(80004, "USB设备脱落"));
						break;
					case 3:
						DeviceConnector.disconnect(new ConnectErr(80010, "USB发现设备失败"));
						break;
				}
				break;
			case 1003:
				// Any exception while reading the device or starting it is logged and ends in the
				// same disconnect as arg1 0.
				try {
					switch (msg.arg1) {
						case 0:
							DeviceConnector.disconnect(new ConnectErr(80010, "获取设备信息失败,请重试"));
							break;
						case 1:
							String sn = DeviceConnector.getEcgController().getDevice().getSerialNumber();
							AppLogger.info(TAG, "设备连接成功,sn:" + sn);

							// An empty or null serial disconnects with 80002 and breaks out before
							// the prefix check.
							if (TextUtils.isEmpty(sn)) {
								DeviceConnector.disconnect(new ConnectErr(80002, "设备sn号为空,请重试"));
								break;
							}
							boolean isOurDevice = false;
							if (!TextUtils.isEmpty(sn)) {
								// Upper-casing makes the prefix test case-insensitive, so "h10…"
								// becomes "H10…" and is accepted; a serial matching none of the
								// six prefixes disconnects with 80003.
								String upperSn = sn.toUpperCase(Locale.CHINA);
								if (upperSn.startsWith("B09")
										|| upperSn.startsWith("U09")
										|| upperSn.startsWith("H07")
										|| upperSn.startsWith("H10")
										|| upperSn.startsWith("H20")
										|| upperSn.startsWith("H17")) {
									isOurDevice = true;
								}
							}
							if (!isOurDevice) {
								//非我们的设备
								DeviceConnector.disconnect(new ConnectErr(80003,"非SDK专用设备"));
							} else {
								// Start is only sent while the controller reports connected;
								// otherwise the connection is dropped with 80010.
								if (DeviceConnector.getEcgController().isConnected()) {
									DeviceConnector.getEcgController().start();
									// Two specific serials are replaced by fixed values before
									// being stored; the log line above still shows the device's
									// own value.
									if ("U09130200002".equals(sn)) {
										sn = "D10170100001";
									} else if ("B10150600001".equals(sn)) {
										sn = "D10170100002";
									}
									DeviceConnector.getDeviceHelper().setSerialNumber(sn);
									// EcgDataReceiver counts this many ECG packets as one recorded
									// second.
									DeviceConnector.setSamplesPerSecond(DeviceConnector.getSampleConfig().getEcgSampleRate());

									// Connecting is cleared and connected set before the heartbeat
									// starts, so a later heartbeat timeout reaches disconnect with
									// state it will act on.
									DeviceConnector.setConnecting(false);
									DeviceConnector.setConnected();
									DeviceConnector.clearEcgReceiving();
									//开启心跳线程
									if (heartbeatThread == null) {
										heartbeatThread = new HeartbeatThread();
										heartbeatThread.start();
									}
									// The user callback is posted to EcgOpenApi's main-thread
									// handler rather than invoked on this handler's thread.
									if (callback != null) {
										//通知自己的用户
										EcgOpenApi.mainHandler.post(new ConnectedNotifier(this));
									}
									AppLogger.info(TAG, "设备连接初始化完毕");
								} else {
									DeviceConnector.disconnect(new ConnectErr(80010, "sdk 发送启动指令失败,请重试"));
								}
							}
							break;
					}
				} catch (Exception e) {
					AppLogger.error(TAG,e);
					DeviceConnector.disconnect(new ConnectErr(80010, "获取设备信息失败,请重试"));
				}
				break;

			case 1004:
				// msg.obj must be a SampleConfig; setSampleConfig applies it and updates ecgScale.
				DeviceConnector.setSampleConfig((SampleConfig) msg.obj);
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * Called from disconnect; does nothing when no heartbeat is running.
	 */
	protected final void stopHeartbeat() {
		if(heartbeatThread != null) {
			heartbeatThread.cancel();
			heartbeatThread = null;
		}
	}
	
	/**
	 * 心跳线程
	 */
	final class HeartbeatThread extends Thread {
		private final long timeoutMillis = 20000L; // 20秒
		private boolean running = false;

		HeartbeatThread() {
		}
		
		@Override
		public final void run() {
			super.run();
			running = true;
			
			// Seeding the time at thread start makes the 20-second window count from now, not from
			// a timestamp left by an earlier session.
			EcgDataReceiver.getInstance().setLastDataTime(System.currentTimeMillis());
			while (running) {
				long nowMillis = System.currentTimeMillis();
				long timeInterval = nowMillis - EcgDataReceiver.getInstance().getLastDataTime();
				// Checked about once a second: last packet at 0 ms and a check at 20500 ms gives
				// 20500 > 20000, so it fires; clearing running first makes it fire only once.
				if (timeInterval > timeoutMillis) {
					running = false;
					//获取手机电池电量
					Context mContext = DeviceConnector.getDeviceHelper().getContext();
					// A null receiver returns the last sticky battery broadcast; "level" defaults
					// to 0 and is used only for the log line.
					Intent batteryIntent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
					int level = batteryIntent.getIntExtra("level",0);
					//获取心电设备的电量
					int hd_level = EcgDataReceiver.getInstance().getBatteryLevel();
					String hd_battery;
					// Device levels 0 to 3 get a text label for the log; any other value is
					// labelled unknown.
					switch (hd_level){
						case 0:
							hd_battery = hd_level + "格电（即将关机）";
							break;
						case 1:
							hd_battery = hd_level + "格电";
							break;
						case 2:
							hd_battery = hd_level + "格电";
							break;
						case 3:
							hd_battery = hd_level + "格电（满点）";
							break;
						default:
							hd_battery = hd_level + "格电（未知）";
							break;
					}
					AppLogger.info("HeartbeatThread", "超过20秒无心电数据，断开设备连接");
					AppLogger.info("HeartbeatThread", "手机电量：" + level + ",心电设备电量：" + hd_battery);
					DeviceConnector.disconnect(new ConnectErr(80010, "心电数据响应超时"));
				}
				try {
					sleep(1000L);
				} catch (InterruptedException ignored) {
				}
			}
		}

		protected final void cancel() {
			running = false;
			// Interrupting cuts short the one-second sleep so the loop sees the cleared flag at
			// once.
			interrupt();
		}
	}
	
}
