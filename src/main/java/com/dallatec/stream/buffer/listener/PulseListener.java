/*
 * Routes the inherited onPulse callback to onRR, passing the interval through unchanged.
 */
package com.dallatec.stream.buffer.listener;

import com.dallatec.stream.buffer.EcgListeners;

/** RR 间期 */
public interface PulseListener extends EcgListeners.PulseListener {
	void onRR(int rr);

	@Override
	default void onPulse(int interval) {
		onRR(interval);
	}
}
