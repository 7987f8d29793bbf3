package com.dallatec.control.protocol;

/**
 * Holds the bytes of one frame and decodes it when it is whole.
 * <p>
 * A frame is: a header byte 0x80 | code (code 0-31), a count byte n (0-127), n values of three
 * bytes each (bits 15-14, 13-7 and 6-0 of the value), and a checksum byte, the low 7 bits of
 * the sum of all the bytes before it. Only the header byte has bit 7 set.
 */
public final class PacketBuffer {

	/**
	 * Room for the largest frame: header, count and checksum plus 127 values of three bytes, 384
	 * bytes in all.
	 */
	private final byte[] bytes = new byte[3 + 3 * 127];
	private int length = 0;
	private ResponseListener listener;

	public void setListener(ResponseListener listener) {
		this.listener = listener;
	}

	/** Starts a new frame with its header byte. */
	void start(int header) {
		bytes[0] = (byte) header;
		length = 1;
	}

	boolean isOpen() {
		return length > 0;
	}

	/** Adds a byte of the open frame; true when the frame is whole. */
	boolean add(int b) {
		bytes[length++] = (byte) b;
		// The frame is whole at 3 + 3n bytes; n = 2 gives 9. The count byte has bit 7 clear, so
		// bytes[1] is never negative.
		return length >= 2 && length == 3 + 3 * bytes[1];
	}

	/** Decodes the whole frame and hands it on; false when its checksum is wrong. */
	boolean decode() {
		int count = bytes[1];
		int end = length - 1;
		// The frame is closed before the checksum test, so a bad frame also leaves the buffer
		// waiting for a header.
		length = 0;
		int sum = 0;
		for (int i = 0; i < end; i++) {
			sum += bytes[i] & 0xff;
		}
		// Example: bytes 0x92 and 0 sum to 146, so the checksum is 146 & 0x7f = 18.
		if ((sum & 0x7f) != bytes[end]) {
			return false;
		}
		short[] value = new short[count];
		for (int i = 0; i < count; i++) {
			// Every data byte is below 128, so none sign-extends. Example: 1, 2, 3 gives 1 << 14 |
			// 2 << 7 | 3 = 16643.
			value[i] = (short) (bytes[2 + 3 * i] << 14 | bytes[3 + 3 * i] << 7 | bytes[4 + 3 * i]);
		}
		if (listener != null) {
			// The code is the header's low five bits.
			listener.onResponse(bytes[0] & 0x1f, value);
		}
		return true;
	}

	/** Encodes one frame of the given code and values. */
	public static byte[] encode(int code, short... value) {
		byte[] frame = new byte[3 + 3 * value.length];
		frame[0] = (byte) (0x80 | code);
		frame[1] = (byte) value.length;
		for (int i = 0; i < value.length; i++) {
			// The shift keeps the sign, and & 3 keeps just bits 15-14. Example: -1 encodes as 3,
			// 127, 127.
			frame[2 + 3 * i] = (byte) (value[i] >> 14 & 3);
			frame[3 + 3 * i] = (byte) (value[i] >> 7 & 0x7f);
			frame[4 + 3 * i] = (byte) (value[i] & 0x7f);
		}
		int sum = 0;
		for (int i = 0; i < frame.length - 1; i++) {
			sum += frame[i] & 0xff;
		}
		frame[frame.length - 1] = (byte) (sum & 0x7f);
		return frame;
	}
}
