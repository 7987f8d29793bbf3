/*
 * A singleton listener, registered with the ECG manager in DeviceConnector.init, that receives
 * live device data. Each ECG packet updates the last-data time watched by ConnectionHandler's
 * heartbeat, is scaled by DeviceConnector.ecgScale and is shown on the browser if one is set.
 * While connected and record-ready, the packet is also forwarded to the record callback and
 * counted toward elapsed seconds. When those seconds reach the current record mode's limit it
 * calls DeviceConnector.stopRecord. Other sensor values go to the callback only while connected.
 */
package com.calnenex.osdk.connection;

import com.dallatec.stream.buffer.DisplayBufferReader;
import com.calnenex.osdk.EcgOpenApi;
import com.calnenex.osdk.EcgOpenApiCallback;
import com.calnenex.osdk.ecgbrowser.RealTimeEcgBrowser;

public class EcgDataReceiver implements DisplayBufferReader.DisplayListener {
	private static EcgDataReceiver instance;
	/**
	 * Milliseconds, written by onEcg and at heartbeat start, read by the heartbeat thread.
	 */
	private long lastDataTime;
	public RealTimeEcgBrowser ecgBrowser;
	private EcgOpenApiCallback.RecordCallback recordCallback;
	/**
	 * Counts onEcg calls, not samples; neither counter is reset here when recording stops, only by
	 * resetCounters.
	 */
	private int sampleCounter = 0;
	private int secondCounter = 0;
	private int batteryLevel;

	private EcgDataReceiver(){
	}
	/**
	 * 单例模式
	 */
	protected static EcgDataReceiver getInstance(){
		if (instance == null) {
			synchronized (EcgDataReceiver.class) {
				if (instance == null) {
					instance = new EcgDataReceiver();
				}
			}
		}
		return instance;
	}

	protected final long getLastDataTime() {
		return lastDataTime;
	}

	protected final void setLastDataTime(long lastDataTime) {
		this.lastDataTime = lastDataTime;
	}
	
	protected final void setRecordCallback(EcgOpenApiCallback.RecordCallback callback) {
		this.recordCallback = callback;
	}

	@Override
	public final void onAccelerateVector(float vector) {
		if (recordCallback != null && DeviceConnector.isConnected()) {
			recordCallback.addAccelerateVector(vector);
		}
	}

	@Override
	public final void onAccelerate(short x, short y, short z) {
		if (recordCallback != null && DeviceConnector.isConnected()) {
			recordCallback.addAccelerate(x, y, z);
		}
	}
	
	@Override
	public final void onTemperature(short temperature) {
	}
 
	@Override
	public final void onLeadOff(boolean connected) {
		if (recordCallback != null && DeviceConnector.isConnected()) {
			recordCallback.leadOff(connected);
		}
	}

	@Override
	public final void onBattery(int batteryLevel) {
		// Stored even while disconnected so the heartbeat can log the last known level.
		this.batteryLevel = batteryLevel;		
		if (recordCallback != null && DeviceConnector.isConnected()) {
			//回调出去
			recordCallback.battery(batteryLevel);
		}
	}

	@Override
	public final void onEcg(short[] data) {
		this.lastDataTime = System.currentTimeMillis();
		
		//原始数据转mv值
		DeviceConnector.ecgReceiving = true;
		int[] ecgInts = new int[data.length];
		for (int i = 0; i < data.length; i++) {
            // Raw 1000 with scale 0.5 gives 500; the int cast truncates toward zero, so -3 × 0.5 =
            // -1.5 becomes -1.
            ecgInts[i] = (int)(data[i] * DeviceConnector.ecgScale);
		}
		
		//显示在波形图上 
		if(ecgBrowser != null) {
			// The browser receives packets whether or not a recording is running.
			ecgBrowser.ecgPackage(ecgInts);
		} 
		
		//记录
		if (DeviceConnector.isConnected() && DeviceConnector.isRecordReady()) {
			if(recordCallback != null){
				//回调出去
				recordCallback.ecg(ecgInts);
			}
			//统计ecg数据时间
			sampleCounter += 1;
			// With 500 packets per second, the 500th packet makes secondCounter 1 and reports
			// recordTime(1).
			if(sampleCounter >= DeviceConnector.getSamplesPerSecond()) {
				sampleCounter = 0;
				secondCounter++;
				if(recordCallback != null){
					recordCallback.recordTime(secondCounter);
				}
				
				//记录满一次的时候
				boolean fullTime = false;
				// In mode 30, the 30th second sets fullTime; stopRecord then clears recordReady,
				// so counting stops. Modes not listed never end a recording here.
				switch (EcgOpenApi.getRecordMode()) {
					case RECORD_MODE_30:
						if(secondCounter >= 30) {
							fullTime = true;
						}
						break;
					case RECORD_MODE_60:
						if(secondCounter >= 60) {
							fullTime = true;
						}
						break;
					case RECORD_MODE_600:
						if(secondCounter >= 600) {
							fullTime = true;
						}
						break;
					case RECORD_MODE_1800:
						if(secondCounter >= 1800) {
							fullTime = true;
						}
						break;
					case RECORD_MODE_3600:
						if(secondCounter >= 3600) {
							fullTime = true;
						}
						break;
					default:
						break;
				}
				
				if(fullTime) {
					//符合设定的心电采集模式
					DeviceConnector.stopRecord();
				}
			}
			
		}
	}

	/**
	 * With no call here, counts carry over into the next recording.
	 */
	public final void resetCounters() {
		sampleCounter = 0;
		secondCounter = 0;
	}
	public final int getBatteryLevel() {
		return batteryLevel;
	}
	@Override
	public final void onHeartRate(int hr) {
		if (recordCallback != null && DeviceConnector.isConnected()) {
			recordCallback.heartRate(hr);
		}
	}
	@Override
	public final void onRR(int rr) {
		if (recordCallback != null && DeviceConnector.isConnected()) {
			recordCallback.RR(rr);
		}
		
	}
	
	@Override
	public final void onEnd() {
	}
}
