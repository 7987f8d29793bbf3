package com.dallatec.device;

import com.dallatec.control.protocol.FrameDecoder;
import com.dallatec.control.protocol.PacketBuffer;
import com.dallatec.control.protocol.ResponseListener;

/**
 * Stand-in for the ECG recorder on USB (a device, not code of this project): its FTDI chip
 * (FtdiChip) carries the same byte protocol as the recorder on Bluetooth, that of ControlCenter,
 * FrameDecoder and CommandBytes. It answers with its id, sample configuration, version and filter
 * state, and, once started, streams ECG frames at 200 Hz of R peaks at the heart rate the run
 * sets.
 */
public final class UsbRecorder extends FtdiChip implements ResponseListener, Runnable {

	/** Sample configuration words (code 25), as SampleConfigUtil reads them: one lead, 200 Hz, battery only. */
	static final short[] CONFIG = {0, 200, 200, 0, 8, 256};

	public final String id;
	private final double bpm;
	private final String version;
	private final FrameDecoder decoder;
	private volatile boolean filterOn = false;
	private volatile boolean streaming = false;
	private volatile boolean plugged = false;
	private long streamStart;
	private long sent;

	/** The recorder the run's settings name (usbecg.id), plugged in, or null. */
	public static UsbRecorder play() {
		String id = System.getProperty("usbecg.id");
		if (id == null) {
			return null;
		}
		UsbRecorder recorder = new UsbRecorder(id, Double.parseDouble(System.getProperty("usbecg.bpm", "72")),
				System.getProperty("usbecg.version", "U1.00"));
		recorder.plug();
		return recorder;
	}

	public UsbRecorder(String id, double bpm, String version) {
		this.id = id;
		this.bpm = bpm;
		this.version = version;
		PacketBuffer buffer = new PacketBuffer();
		buffer.setListener(this);
		decoder = new FrameDecoder(buffer);
	}

	@Override
	public void plug() {
		super.plug();
		plugged = true;
		Thread thread = new Thread(this, "UsbRecorder " + id);
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void unplug() {
		plugged = false;
		streaming = false;
		super.unplug();
	}

	/** Streams while plugged in and started. */
	@Override
	public void run() {
		try {
			while (plugged) {
				if (streaming) {
					stream();
				}
				Thread.sleep(10);
			}
		} catch (InterruptedException e) {
			// the recorder is off
		}
	}

	/** Sends the samples due since the start, ten a frame. */
	private synchronized void stream() {
		long due = (System.currentTimeMillis() - streamStart) * 200 / 1000;
		while (streaming && sent + 10 <= due) {
			short[] block = new short[10];
			for (int i = 0; i < 10; i++, sent++) {
				double beat = 60 / bpm;
				double t = (sent / 200.0) % beat - beat / 2;
				block[i] = (short) (2048 + Math.round(800 * Math.exp(-t * t / (2 * 0.012 * 0.012))));
			}
			toHost(PacketBuffer.encode(15, block));
		}
	}

	@Override
	protected void fromHost(byte[] bytes, int len) {
		decoder.feed(bytes, len);
	}

	/** A command from the phone. */
	@Override
	public synchronized void onResponse(int cmd, short[] value) {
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
				toHost(PacketBuffer.encode(18, chars));
				break;
			case 19:
				short[] words = new short[(id.length() + 1) / 2];
				for (int i = 0; i < id.length(); i++) {
					words[i / 2] |= (short) (id.charAt(i) << (i % 2 == 0 ? 8 : 0));
				}
				toHost(PacketBuffer.encode(19, words));
				break;
			case 26:
				toHost(PacketBuffer.encode(25, CONFIG));
				break;
			case 29:
				if (value.length > 0) {
					filterOn = value[0] == 1;
				} else {
					toHost(PacketBuffer.encode(29, (short) (filterOn ? 0 : 1)));
				}
				break;
			default:
				return;
		}
		toHost(PacketBuffer.encode(31, (short) 0));
	}
}
