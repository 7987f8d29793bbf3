package com.calnenex.bluetooth;

/**
 * A text command for the device and the code it goes under.
 */
public class CommandRequest {
	public String command;
	/**
	 * Both are public and mutable; unset, they are null and 0.
	 */
	public int codeType;
}
