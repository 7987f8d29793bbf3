/*
 * Pumps decoded bytes from the PCM decoder into the pipe roughly every 5 ms while AudioIo is
 * running. It also judges the line in 3-second windows: the line counts as active when
 * receivedCount reaches 10, and is reported quiet otherwise.
 */
package com.galrizo.transport.audio;

final class PcmToUartTask implements Runnable {
	final AudioIo owner;

	PcmToUartTask(AudioIo audioIo) {
		owner = audioIo;
	}

	public final void run() {
		while (owner.keepPumping()) {
			long t1 = System.currentTimeMillis();
			byte[] decoded = owner.converter.decode();
			owner.pipe.write(decoded);

			// A windowStart of 0, set by start() and stop(), opens a fresh window and clears the
			// count.
			if (owner.windowStart == 0) {
				owner.receivedCount = 0;
				owner.windowStart = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - owner.windowStart > 3000) {
				synchronized (owner.lock) {
					boolean active = owner.receivedCount >= 10;
					// A quiet report waits until output has been playing for 1 s; until then the
					// window simply keeps growing.
					if (active || System.currentTimeMillis() - owner.output.lastStart >= 1000) {
						if (active) {
							if (owner.lineListener != null) {
								owner.lineListener.onLineActive();
							}
						} else {
							if (owner.lineListener != null) {
								owner.lineListener.onLineQuiet();
							}
						}
						// Both paths reset the received count and the window, so each 3-second period
						// reports at most once.
						owner.receivedCount = 0;
						owner.windowStart = System.currentTimeMillis();
					}
				}
			}
			try {
				// The sleep sets the polling rate and keeps this thread from spinning.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
