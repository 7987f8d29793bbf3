/*
 * Keeps the highest and lowest values ever reported by the count monitor that BufferStateMachine
 * feeds with packet-number increments. It then raises the machine's maxBufferLength to twice their
 * spread, capped at scale times rateFactor.
 */
package com.dallatec.stream.buffer;

import com.calnenex.stat.CountMonitor;

/**
 * 缓冲区状态机的到达速率侦听
 */
final class ArrivalRateListener implements CountMonitor.Listener {

	final BufferStateMachine owner;

	ArrivalRateListener(BufferStateMachine machine) {
		owner = machine;
	}

	@Override
	public final void onValue(float count) {
		// The first report sets both extremes to the same value, because minRate starts at
		// Integer.MAX_VALUE, so the spread starts at zero.
		int rate = (int) count;
		if (rate > owner.maxRate) {
			owner.maxRate = rate;
		}

		if (rate < owner.minRate) {
			owner.minRate = rate;
		}

		int diff = Math.abs(owner.maxRate - owner.minRate);
		// Example: extremes 210 and 190 give a spread of 20 and a candidate of 40, which is capped
		// by scale 1 times rateFactor 200.
		int max = Math.min(diff * 2, BufferStateMachine.scale
				* owner.rateFactor);

		// The margin only grows, because maxRate and minRate are never reset.
		if (max > owner.maxBufferLength) {
			owner.maxBufferLength = max;

			new StringBuilder().append("---checkMaxBufferLength---")
					.append(" bufferLength:").append(owner.maxBufferLength)
					.append(",diff=").append(diff);

		}
	}
}
