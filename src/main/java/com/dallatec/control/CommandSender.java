package com.dallatec.control;

/**
 * Sends one command: marks it pending on its owner, then writes its bytes.
 */
final class CommandSender implements Runnable {

	private final ControlCenter owner;
	private final byte cmd;
	private final byte sub;
	private final byte[] bytes;

	CommandSender(ControlCenter owner, byte cmd, byte sub, byte[] bytes) {
		this.owner = owner;
		this.cmd = cmd;
		this.sub = sub;
		this.bytes = bytes;
	}

	@Override
	public void run() {
		// The pending codes are set before the bytes go out. A reply that arrives at once still
		// finds them set.
		owner.pendingCommand = cmd;
		owner.pendingSubcommand = sub;
		owner.onSend(bytes);
	}
}
