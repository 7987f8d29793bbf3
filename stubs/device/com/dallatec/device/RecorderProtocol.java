package com.dallatec.device;

import com.dallatec.control.protocol.FrameDecoder;
import com.dallatec.control.protocol.PacketBuffer;
import com.dallatec.control.protocol.ResponseListener;

import java.io.IOException;

/**
 * Stand-in part: the ECG recorder's side of the byte protocol of ControlCenter, FrameDecoder and
 * CommandBytes, shared by the recorder stand-ins on Bluetooth and on USB. It answers with its id,
 * sample configuration, version and filter state, and, once started, streams ECG frames at 200 Hz
 * of R peaks at the heart rate the run sets, and once a second the status its configuration
 * announces (the battery bars). Its link sends the frames.
 */
abstract class RecorderProtocol implements ResponseListener {

	/** Sample configuration words (code 25), as SampleConfigUtil reads them: one lead, 200 Hz, battery only. */
	static final short[] CONFIG = {0, 200, 200, 0, 8, 256};

	public final String id;
	private final double bpm;
	private final String version;
	private final FrameDecoder decoder;
	private volatile boolean filterOn = false;
	volatile boolean streaming = false;
	/** Battery bars, of 3. */
	volatile int battery = 3;
	private long streamStart;
	private long sent;

	RecorderProtocol(String id, double bpm, String version) {
		this.id = id;
		this.bpm = bpm;
		this.version = version;
		PacketBuffer buffer = new PacketBuffer();
		buffer.setListener(this);
		decoder = new FrameDecoder(buffer);
	}

	/** Sends a frame over the link. */
	abstract void send(byte[] frame) throws IOException;

	/** The link failed while sending. */
	void onLinkError() {
	}

	/** Bytes from the phone. */
	void feed(byte[] bytes, int len) {
		decoder.feed(bytes, len);
	}

	/**
	 * Sends the samples due since the start, ten a frame of code 15 (handed on one by one), each
	 * second first the status frame that CONFIG announces (code 3, the battery).
	 */
	synchronized void stream() throws IOException {
		long due = (System.currentTimeMillis() - streamStart) * 200 / 1000;
		while (streaming && sent + 10 <= due) {
			if (sent % 200 == 0) {
				send(PacketBuffer.encode(3, (short) battery));
			}
			short[] block = new short[10];
			for (int i = 0; i < 10; i++, sent++) {
				double beat = 60 / bpm;
				double t = (sent / 200.0) % beat - beat / 2;
				block[i] = (short) (2048 + Math.round(800 * Math.exp(-t * t / (2 * 0.012 * 0.012))));
			}
			send(PacketBuffer.encode(15, block));
		}
	}

	/** A command from the phone. */
	@Override
	public synchronized void onResponse(int cmd, short[] value) {
		try {
			switch (cmd) {
				case 16:
					streaming = value.length > 0 && value[0] == 1;
					streamStart = System.currentTimeMillis();
					sent = 0;
					break;
				case 18:
					short[] chars = new short[version.length()];
					for (int i = 0; i < chars.length; i++) {
						chars[i] = (short) version.charAt(i);
					}
					send(PacketBuffer.encode(18, chars));
					break;
				case 19:
					short[] words = new short[(id.length() + 1) / 2];
					for (int i = 0; i < id.length(); i++) {
						words[i / 2] |= (short) (id.charAt(i) << (i % 2 == 0 ? 8 : 0));
					}
					send(PacketBuffer.encode(19, words));
					break;
				case 26:
					send(PacketBuffer.encode(25, CONFIG));
					break;
				case 29:
					if (value.length > 0) {
						filterOn = value[0] == 1;
					} else {
						send(PacketBuffer.encode(29, (short) (filterOn ? 0 : 1)));
					}
					break;
				default:
					return;
			}
			send(PacketBuffer.encode(31, (short) 0));
		} catch (IOException e) {
			onLinkError();
		}
	}
}
