package com.dallatec.protocol.command;

/**
 * A status reply: a single word, 0 for success.
 */
public class StatusPacket {

	/**
	 * -1 until a one-word reply has been parsed.
	 */
	public int status = -1;

	public boolean parse(short[] words) {
		// Any other length is rejected, and status keeps its old value.
		if (words.length != 1) {
			return false;
		}
		status = words[0];
		return true;
	}
}
