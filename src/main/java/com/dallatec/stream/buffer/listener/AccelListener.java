/*
 * Routes the inherited onMagnitude and onAccel callbacks to onAccelerateVector and onAccelerate,
 * passing their values through unchanged.
 */
package com.dallatec.stream.buffer.listener;

import com.dallatec.stream.buffer.EcgListeners;

public interface AccelListener extends EcgListeners.AccelListener {
	void onAccelerateVector(float vector);

	void onAccelerate(short x, short y, short z);

	@Override
	default void onMagnitude(float g) {
		onAccelerateVector(g);
	}

	@Override
	default void onAccel(short x, short y, short z) {
		onAccelerate(x, y, z);
	}
}
