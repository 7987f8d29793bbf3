package com.dallatec.stream.buffer;

import com.calnenex.stat.CountMonitor;

/**
 * 缓冲区状态机的振幅检测侦听
 */
final class AmplitudeListener implements CountMonitor.Listener {

	final BufferStateMachine owner;

	AmplitudeListener(BufferStateMachine machine) {
		owner = machine;
	}

	@Override
	public final void onValue(float amp) {
		int amplitude = (int) amp;
		if (amplitude > owner.maxAmp) {
			owner.maxAmp = amplitude;
		}

		if (amplitude < owner.minAmp) {
			owner.minAmp = amplitude;
		}

		// Twice the spread of arrival counts becomes the margin, capped at scale times rateFactor,
		// e.g. counts 3 to 8 give 10.
		int diff = Math.abs(owner.maxAmp - owner.minAmp);
		int max = Math.min(diff * 2, BufferStateMachine.scale
				* owner.rateFactor);

		// The margin only grows, because maxAmp and minAmp are never reset.
		if (max > owner.maxBufferLength) {
			owner.maxBufferLength = max;

			new StringBuilder().append("---checkMaxBufferLength---")
					.append(" bufferLength:").append(owner.maxBufferLength)
					.append(",diff=").append(diff);

		}
	}
}
