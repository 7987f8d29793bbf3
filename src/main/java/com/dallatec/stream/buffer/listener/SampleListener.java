/*
 * Routes the inherited onSignal and onFlag callbacks to onEcg and onLeadOff, passing the sample
 * array and the flag unchanged.
 */
package com.dallatec.stream.buffer.listener;

import com.dallatec.stream.buffer.EcgListeners;

/** 心电信号与导联状态 */
public interface SampleListener extends EcgListeners.SignalListener {
	void onEcg(short[] data);

	void onLeadOff(boolean connected);

	@Override
	default void onSignal(short[] signal) {
		onEcg(signal);
	}

	@Override
	default void onFlag(boolean flag) {
		onLeadOff(flag);
	}
}
