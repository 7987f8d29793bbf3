/*
 * Routes the inherited onSampleValue callback to onBattery, widening the short value to int.
 */
package com.dallatec.stream.buffer.listener;

import com.dallatec.stream.buffer.EcgListeners;

/** 电量 */
public interface ValueListener extends EcgListeners.SampleValueListener {
	void onBattery(int batteryLevel);

	@Override
	default void onSampleValue(short value) {
		onBattery(value);
	}
}
