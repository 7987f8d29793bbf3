package com.dallatec.device;

import java.io.IOException;

/**
 * Stand-in for the ECG recorder on USB (a device, not code of this project): its FTDI chip
 * (FtdiChip) carries the same byte protocol as the recorder on Bluetooth (RecorderProtocol).
 */
public final class UsbRecorder extends FtdiChip implements Runnable {

	public final String id;
	private final RecorderProtocol protocol;
	private volatile boolean plugged = false;

	/** The recorder the run's settings name (usbecg.id), plugged in, or null. */
	public static UsbRecorder play() {
		String id = System.getProperty("usbecg.id");
		if (id == null) {
			return null;
		}
		UsbRecorder recorder = new UsbRecorder(id, Double.parseDouble(System.getProperty("usbecg.bpm", "72")),
				System.getProperty("usbecg.version", "U1.00"));
		recorder.protocol.battery = Integer.getInteger("usbecg.battery", 3);
		recorder.plug();
		return recorder;
	}

	public UsbRecorder(String id, double bpm, String version) {
		this.id = id;
		protocol = new RecorderProtocol(id, bpm, version) {
			@Override
			void send(byte[] frame) {
				toHost(frame);
			}
		};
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
		protocol.streaming = false;
		super.unplug();
	}

	/** Streams while plugged in and started. */
	@Override
	public void run() {
		try {
			while (plugged) {
				if (protocol.streaming) {
					protocol.stream();
				}
				Thread.sleep(10);
			}
		} catch (IOException | InterruptedException e) {
			// the recorder is off
		}
	}

	@Override
	protected void fromHost(byte[] bytes, int len) {
		protocol.feed(bytes, len);
	}
}
