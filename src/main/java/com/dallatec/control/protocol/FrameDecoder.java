package com.dallatec.control.protocol;

/**
 * Splits the byte stream into frames at their header bytes and has the {@link PacketBuffer}
 * decode each one. A byte outside a frame, a frame cut short by the next header or a wrong
 * checksum pauses the stream; the next good frame resumes it.
 */
public final class FrameDecoder {

	private final PacketBuffer buffer;
	private FrameLossListener listener;
	private boolean paused = false;

	public FrameDecoder(PacketBuffer buffer) {
		this.buffer = buffer;
	}

	public void setListener(FrameLossListener listener) {
		this.listener = listener;
	}

	public void feed(byte[] data, int len) {
		for (int i = 0; i < len; i++) {
			int b = data[i] & 0xff;
			// Bit 7 marks a header. A header while a frame is open means that frame was cut short,
			// so the stream pauses before the new frame starts.
			if ((b & 0x80) != 0) {
				if (buffer.isOpen()) {
					setPaused(true);
				}
				buffer.start(b);
			} else if (!buffer.isOpen()) {
				// A data byte with no open frame belongs to no frame.
				setPaused(true);
			} else if (buffer.add(b)) {
				// decode() closes the frame either way, so the next byte needs a new header.
				setPaused(!buffer.decode());
			}
		}
	}

	private void setPaused(boolean paused) {
		// Only changes reach the listener, so repeated losses report once.
		if (this.paused != paused) {
			this.paused = paused;
			if (listener != null) {
				listener.setPaused(paused);
			}
		}
	}
}
