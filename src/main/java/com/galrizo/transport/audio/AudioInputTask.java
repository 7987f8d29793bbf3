package com.galrizo.transport.audio;

final class AudioInputTask implements Runnable {
	final AudioInput owner;

	AudioInputTask(AudioInput audioInput) {
		owner = audioInput;
	}

	/**
	 * Runs at maximum priority so reads keep pace with the recorder and the buffer does not
	 * overflow.
	 */
	public final void run() {

		// thread priority setup
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

		// start time
		owner.startTime = System.currentTimeMillis();
		owner.lastReadTime = owner.startTime;

		// read loop
		while (!owner.paused) {

			// read data
			long t1 = System.currentTimeMillis();
			int read = owner.recorder.read(owner.buffer, 0, owner.buffer.length);

			// supply data
			if (read > 0) {
				if (owner.sink != null) {
					// The sink gets the shared buffer, which is overwritten on the next read, so
					// it has to use or copy the data before returning.
					owner.sink.onPcm(owner.buffer, read);
				}
			}

			// timestamp
			owner.lastReadTime = System.currentTimeMillis();
		}

		// shut down audio recorder (and mark the reader gone)
		owner.release();
	}
}
