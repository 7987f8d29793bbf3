package com.galrizo.transport.audio;

final class PcmToUartTask implements Runnable {
	final AudioIo owner;

	PcmToUartTask(AudioIo audioIo) {
		owner = audioIo;
	}

	/**
	 * Polls the decoder every 5 ms while owner.running stays true.
	 */
	public final void run() {
		while (owner.keepPumping()) {
			long t1 = System.currentTimeMillis();
			byte[] decoded = owner.converter.decode();
			owner.pipe.write(decoded);

			if (owner.idleSince == 0) {
				owner.errorCount = 0;
				owner.idleSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - owner.idleSince > 3000) {
				synchronized (owner.lock) {
					boolean fatal = owner.errorCount >= 10;
					if (fatal || System.currentTimeMillis() - owner.output.lastStart >= 1000) {
						if (fatal) {
							if (owner.stallListener != null) {
								owner.stallListener.onStall();
							}
						} else {
							if (owner.stallListener != null) {
								owner.stallListener.onRecover();
							}
						}
						// Both paths reset the error count and the window, so each 3-second period
						// reports at most once.
						owner.errorCount = 0;
						owner.idleSince = System.currentTimeMillis();
					}
				}
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
