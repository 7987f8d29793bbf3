/*
 * Groups the listener interfaces of the ECG stream; several of them are empty markers with no
 * methods.
 */
package com.dallatec.stream.buffer;

/**
 * 心电数据流的各类监听器
 */
public final class EcgListeners {

	public interface EventListener {
	}

	public interface AccelListener {
		/** 加速度矢量，单位 g */
		void onMagnitude(float g);

		void onAccel(short x, short y, short z);
	}

	/** 电量 */
	public interface SampleValueListener {
		void onSampleValue(short value);
	}

	/** 心电信号与导联状态 */
	public interface SignalListener {
		void onSignal(short[] signal);

		void onFlag(boolean flag);
	}

	public interface HeartRateListener {
		void onHeartRate(int heartRate);
	}

	public interface StatusListener {
	}

	/** RR 间期，毫秒 */
	public interface PulseListener {
		void onPulse(int interval);
	}

	public interface RhythmListener {
	}

	public interface AlarmListener {
	}

	/** 温度，0.1 度 */
	public interface RateValueListener {
		void onRateValue(short value);
	}

	/**
	 * 设备数据的接收者。设备以自己的名字调用（onEcgData 等），这里转到数据源的名字。
	 */
	public interface DataSourceListener {
		void onSamples(short[] samples);

		void onBattery(int level);

		void onTemperature(short value);

		void onAccelerate(short x, short y, short z);

		void onEvent();

		/** 导联状态 */
		void onFlag(boolean flag);

		default void onEcgData(short[] samples) {
			onSamples(samples);
		}

		default void onAxisValues(short x, short y, short z) {
			onAccelerate(x, y, z);
		}

		/**
		 * A stop reaches the source only as onEvent, which carries no arguments.
		 */
		default void onStopped() {
			onEvent();
		}

		/**
		 * A state change reaches onFlag: the demo passes its lead-off flag here, and the USB link
		 * passes its paused flag through setPaused.
		 */
		default void onStateChanged(boolean state) {
			onFlag(state);
		}
	}
}
