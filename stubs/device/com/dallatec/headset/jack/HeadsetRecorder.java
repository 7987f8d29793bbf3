package com.dallatec.headset.jack;

import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the ECG recorder on the headset jack (a device): it is plugged in with the headset
 * plug broadcast, hears the phone's left channel through AudioTrack (Speaker, a Robolectric shadow)
 * and talks into the microphone through Robolectric's AudioRecord source, in real time at 44.1 kHz.
 * Phone to device: 17 samples per flag, a flag is the sign of the slot's middle sample; the
 * recorder's input is wired inverted, so the phone must send with outputHigh false. Device to
 * phone: 3 samples of one sign per flag, the line quiet between transmissions, each transmission
 * ten sync pairs and then bytes (start pair, 8 bits LSB first, stop pair; 1 is low,high).
 * Frames are three bytes as com.c.a.audio.HeadsetFrameDecoder reads them. Commands (type 16,
 * code in the second byte) are answered by a type 16 frame with the same code: 1 stops the
 * samples, 2 starts them (200 a second), 3 sends the model (type 17), 4 the four serial number
 * bytes (types 18-21), 5-8 one of them. Without samples it reports an electrode resistance (type 30) every 100 ms.
 * A plug without a serial number is a plain headset with a microphone: the line stays quiet.
 */
public final class HeadsetRecorder implements ShadowAudioRecord.AudioRecordSource {

	static final int RATE = 44100;
	static final int SLOT = 3;
	static final String[] MODELS = {"07", "10", "17", "20"};

	static volatile HeadsetRecorder plugged;

	private final String serialNumber;
	private final ConcurrentLinkedQueue<Byte> replies = new ConcurrentLinkedQueue<Byte>();
	private final List<Integer> heard = new ArrayList<Integer>();
	private volatile boolean sampling = false;
	private long clock = 0;
	private long sent = 0;
	private long started = 0;
	private long samples = 0;
	private long nextResistance = 0;
	private short[] line = new short[0];
	private int pos = 0;

	private HeadsetRecorder(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	/** Plugs a recorder with this serial number (null: a plain headset) into the phone's jack. */
	public static HeadsetRecorder plug(Context context, String serialNumber) {
		HeadsetRecorder recorder = new HeadsetRecorder(serialNumber);
		plugged = recorder;
		ShadowAudioRecord.setSource(recorder);
		context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1)
				.putExtra("microphone", 1).putExtra("name", "ECG"));
		return recorder;
	}

	public void unplug(Context context) {
		plugged = null;
		context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0).putExtra("microphone", 0));
	}

	@Override
	public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
		size = Math.min(size, 1024); // what a 23 ms read gives, as a phone's recorder does
		if (started == 0) {
			started = System.currentTimeMillis();
		}
		for (int i = 0; i < size; i++) {
			if (pos == line.length) {
				transmit();
			}
			buf[off + i] = plugged == this ? line[pos++] : 0;
			clock++;
		}
		sent += size;
		// The blocking flag is ignored: every read sleeps to keep pace with 44.1 kHz real time. On
		// Android a non-blocking read returns at once with what is there.
		long wait = started + sent * 1000 / RATE - System.currentTimeMillis();
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return size;
	}

	/** The next stretch of the line: a transmission of what is due, or 1 ms of quiet. */
	private void transmit() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (serialNumber != null) {
			for (Byte b = replies.poll(); b != null; b = replies.poll()) {
				out.write(b);
			}
			if (sampling) {
				for (; samples < clock * 200 / RATE; samples++) {
					int value = ecg(samples) + 2048;
					frame(out, (value >> 7) & 0x1F, value & 0x7F);
				}
			} else if (clock >= nextResistance) {
				frame(out, 30 << 3, 100);
				nextResistance = clock + RATE / 10;
			}
		}
		byte[] bytes = out.toByteArray();
		if (bytes.length == 0) {
			line = new short[RATE / 1000];
		} else {
			line = new short[(10 + bytes.length * 10) * 2 * SLOT];
			int i = 0;
			for (int n = 0; n < 10; n++) {
				i = bit(i, true);
			}
			for (byte b : bytes) {
				i = bit(i, false);
				for (int k = 0; k < 8; k++) {
					i = bit(i, ((b >> k) & 1) == 1);
				}
				i = bit(i, true);
			}
		}
		pos = 0;
	}

	private int bit(int i, boolean one) {
		for (int k = 0; k < 2 * SLOT; k++) {
			line[i + k] = (short) ((k < SLOT) != one ? 12000 : -12000);
		}
		return i + 2 * SLOT;
	}

	/** 75 beats a minute: a QRS spike every 160 samples over a flat line. */
	static int ecg(long n) {
		double d = (n % 160) - 80;
		return (int) (900 * Math.exp(-d * d / 24)) - 100;
	}

	static void frame(ByteArrayOutputStream out, int b0, int b1) {
		int sum = (b0 + b1) & 0xFF;
		out.write(b0);
		out.write(b1);
		out.write(sum == 0xFF ? 0xFE : sum);
	}

	/** The phone's stereo output: the left channel's flags, then its bytes and command frames. */
	void hear(short[] data, int off, int size) {
		int slots = size / 2 / 17;
		boolean[] flags = new boolean[slots];
		for (int s = 0; s < slots; s++) {
			flags[s] = data[off + 2 * (s * 17 + 8)] < 0;
		}
		for (int i = 0; i + 20 <= slots; ) {
			if (!flags[i] || flags[i + 1]) {
				i += 2;
				continue;
			}
			int value = 0;
			boolean ok = !flags[i + 18] && flags[i + 19];
			for (int k = 0; k < 8; k++) {
				ok &= flags[i + 2 + 2 * k] != flags[i + 3 + 2 * k];
				value |= flags[i + 3 + 2 * k] ? 1 << k : 0;
			}
			if (ok) {
				heard.add(value);
			}
			i += 20;
		}
		while (heard.size() >= 3) {
			int sum = (heard.get(0) + heard.get(1)) & 0xFF;
			if (heard.get(0) == 0x80 && heard.get(2) == (sum == 0xFF ? 0xFE : sum)) {
				command(heard.get(1));
				heard.subList(0, 3).clear();
			} else {
				heard.remove(0);
			}
		}
	}

	private void command(int code) {
		if (serialNumber == null) {
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		frame(out, 16 << 3, code);
		int year = Integer.parseInt(serialNumber.substring(3, 5));
		int index = Integer.parseInt(serialNumber.substring(7));
		int[] sn = {0x10 | year / 10, (year % 10) << 4 | Integer.parseInt(serialNumber.substring(5, 7)),
				index >> 7, index & 0x7F};
		if (code == 1) {
			sampling = false;
		} else if (code == 2) {
			samples = clock * 200 / RATE;
			sampling = true;
		} else if (code == 3) {
			frame(out, 17 << 3, java.util.Arrays.asList(MODELS).indexOf(serialNumber.substring(1, 3)));
		} else if (code == 4) {
			for (int k = 0; k < 4; k++) {
				frame(out, (18 + k) << 3, sn[k]);
			}
		} else if (code <= 8) {
			frame(out, (18 + code - 5) << 3, sn[code - 5]);
		}
		for (byte b : out.toByteArray()) {
			replies.add(b);
		}
	}

	/** The phone's speaker: hands what is played to the plugged recorder, at the playback rate. */
	@Implements(AudioTrack.class)
	public static class Speaker extends ShadowAudioTrack {
		@Implementation
		protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) {
			HeadsetRecorder recorder = plugged;
			if (recorder != null) {
				recorder.hear(data, off, size);
			}
			try {
				Thread.sleep(size / 2 * 1000L / RATE);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return size;
		}
	}
}
