package com.calnenex.bluetooth;

/**
 * Sends a request on its own thread, trying again every 100 ms until the listener has sent it
 * or the retries are used up.
 */
public class CommandSender {

	public interface Listener {
		/** Sends the pending request; false when it could not go out. */
		boolean onSend();
	}

	private final Listener listener;
	private int retryCount = 1;
	private Thread thread;

	public CommandSender(Listener listener) {
		this.listener = listener;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public synchronized void start() {
		// An earlier sender is stopped first, so only one sending thread runs.
		stop();
		// RetryCount is read once here; a later change applies from the next start().
		final int tries = retryCount;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Fewer than 1 try sends nothing; 3 failed tries end after about 300 ms.
				for (int i = 0; i < tries && !Thread.currentThread().isInterrupted(); i++) {
					if (listener.onSend()) {
						return;
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "CommandSender");
		thread.start();
	}

	public synchronized void stop() {
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}
}
