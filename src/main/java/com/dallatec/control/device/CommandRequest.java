package com.dallatec.control.device;

/**
 * One command waiting for its acknowledgement. The sender runs at the first {@link #isDone()},
 * once the request is the owner's current task, so an early reply still finds it.
 */
public final class CommandRequest implements TaskHandle {

	private Runnable sender;
	private boolean done = false;

	/** The owner times the wait itself; cmd and timeout name the command and its wait. */
	public CommandRequest(Runnable sender, byte cmd, long timeout) {
		this.sender = sender;
	}

	@Override
	public synchronized void complete() {
		done = true;
		notifyAll();
	}

	/** Sends the command the first time; waits a millisecond for the reply while it is not done. */
	public boolean isDone() {
		// The field is read once and cleared before the sender runs, so later polls only wait.
		// After release() nothing is sent.
		Runnable sender = this.sender;
		if (sender != null) {
			this.sender = null;
			sender.run();
		}
		synchronized (this) {
			if (!done) {
				try {
					// Waits at most one millisecond, because the owner times the whole wait by
					// polling. complete() wakes it early.
					wait(1);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			return done;
		}
	}

	public void release() {
		sender = null;
	}

	/** True when the device acknowledged the command. */
	public synchronized boolean getResult() {
		return done;
	}
}
