/*
 * Sends the owner's one queued text command over its link, then clears it so that it goes out
 * once.
 */
package com.dallatec.device;

import com.calnenex.bluetooth.CommandRequest;
import com.calnenex.bluetooth.CommandSender;
import com.dallatec.control.protocol.PacketBuffer;

/**
 * Sends the device's pending text command under its code, one character a value.
 */
final class SendCallback implements CommandSender.Listener {

	final BluetoothGalriZo owner;

	SendCallback(BluetoothGalriZo owner) {
		this.owner = owner;
	}

	@Override
	public boolean onSend() {
		CommandRequest request = owner.pendingRequest;
		// Returns false and leaves the request queued when nothing is pending or the link is down.
		if (request == null || !owner.link.isConnected()) {
			return false;
		}
		short[] chars = new short[request.command.length()];
		for (int i = 0; i < chars.length; i++) {
			// Each char becomes a short of the same value, so "AB" is sent as {65, 66}.
			chars[i] = (short) request.command.charAt(i);
		}
		owner.link.onSend(PacketBuffer.encode(request.codeType, chars));
		owner.pendingRequest = null;
		return true;
	}
}
