/*
 * Routes the inherited onRateValue callback to onTemperature, passing the short value unchanged.
 */
package com.dallatec.stream.buffer.listener;

import com.dallatec.stream.buffer.EcgListeners;

public interface TemperatureListener extends EcgListeners.RateValueListener {
	void onTemperature(short temperature);

	@Override
	default void onRateValue(short value) {
		onTemperature(value);
	}
}
