package com.dallatec.stream.buffer.listener;

import com.dallatec.stream.buffer.EcgListeners;

public interface DataListener extends EcgListeners.RateValueListener {
	void onLeadInfo(short lead);

	@Override
	default void onRateValue(short value) {
		onLeadInfo(value);
	}
}
