package com.dallatec.control.device;

/**
 * A command in flight, completed when the device acknowledges it.
 */
public interface TaskHandle {
	/**
	 * Called when the device acknowledges the command. For a CommandRequest, this makes isDone()
	 * and getResult() return true.
	 */
	void complete();
}
