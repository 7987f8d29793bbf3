package com.dallatec.control.protocol;

/**
 * The commands sent to the device, framed as {@link PacketBuffer} describes. Code 16 starts (1)
 * and stops (0) the ECG stream, 18 asks for the version, 19 for the id, 26 for the sample
 * configuration, and 29 switches the filter on (1) or off (0) or, with no value, asks for its
 * state.
 */
public final class CommandBytes {

	/** Switches the filter on. */
	public static byte[] filterOnCommand() {
		return PacketBuffer.encode(29, (short) 1);
	}

	/** Switches the filter off. */
	public static byte[] filterOffCommand() {
		return PacketBuffer.encode(29, (short) 0);
	}

	/** Asks for the filter state; the reply is code 29, 0 when it is on. */
	public static byte[] filterStateCommand() {
		// With no value this is a query; the same code with one value sets the state.
		return PacketBuffer.encode(29);
	}

	/** Asks for the version; the reply is code 18, one character a value. */
	public static byte[] versionCommand() {
		return PacketBuffer.encode(18);
	}

	/** Stops the ECG stream. */
	public static byte[] stopStreamCommand() {
		// Example: stop encodes as 0x90, 1, 0, 0, 0 and checksum (0x90 + 1) & 0x7f = 0x11.
		return PacketBuffer.encode(16, (short) 0);
	}

	/** Starts the ECG stream. */
	public static byte[] startStreamCommand() {
		return PacketBuffer.encode(16, (short) 1);
	}

	/** Asks for the id; the reply is code 19, two characters a value. */
	public static byte[] deviceIdCommand() {
		return PacketBuffer.encode(19);
	}

	/** Asks for the sample configuration; the reply is code 25. */
	public static byte[] sampleConfigCommand() {
		return PacketBuffer.encode(26);
	}

	/** The command code that an echo repeats, or -1 for an empty one. */
	public static int parse(short[] value) {
		// An empty echo gives -1, which no code (0-31) can equal.
		return value.length > 0 ? value[0] : -1;
	}
}
