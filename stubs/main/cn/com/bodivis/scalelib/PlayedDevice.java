/*
 * Stand-in for the BLE devices themselves (not part of the body-scale library), played by the
 * stand-in BleManager: each is there when the run gives its setting (README lists them), and sends
 * its reading in its own byte form.
 * - body scale "Scale-M1" or "Scale-N1" (scale.model), weights in kg from scale.weight, one
 *   measurement each in turn: M1 sends the live weight, waits for the user data, then sends the
 *   result; N1 waits for the user data, then sends the result in packets, each after the app's ack;
 * - blood meter "CardioChek PA": its record as quoted "NAME:value" fields in GB18030, in 20-byte
 *   chunks (sequence, date, time, test, lot from bloodmeter.lot, then bloodmeter.results);
 * - glucose meter "BeneCheck PLUS": one glucose measurement record, the value (glucose.value, in
 *   mg/dL) as an SFLOAT in kg/L, the test kind (glucose.type: XT glucose, NS uric acid, DGC
 *   cholesterol) in byte 1.
 */
package cn.com.bodivis.scalelib;

import cn.com.bodivis.scalelib.callback.BleGattCallback;
import cn.com.bodivis.scalelib.callback.BleNotifyCallback;
import cn.com.bodivis.scalelib.data.BleDevice;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

abstract class PlayedDevice {

	private static final String SCALE_MAC = "A4:C1:38:5C:00:01";
	private static final String BLOOD_MAC = "A4:C1:38:5C:00:02";
	private static final String GLUCOSE_MAC = "A4:C1:38:5C:00:03";
	private static final long FIRST_READING_MS = 500;
	private static final long NEXT_READING_MS = 1000;
	private static int sRecords;

	private final String mService;
	private final String mNotify;
	private final String mWrite;
	private BleNotifyCallback mCallback;
	private boolean mClosed;
	BleGattCallback gattCallback;

	PlayedDevice(String service, String notify, String write) {
		mService = service;
		mNotify = notify;
		mWrite = write;
	}

	static List<BleDevice> around() {
		List<BleDevice> devices = new ArrayList<>();
		if (System.getProperty("scale.weight") != null) {
			devices.add(new BleDevice("N1".equalsIgnoreCase(System.getProperty("scale.model")) ? "Scale-N1" : "Scale-M1", SCALE_MAC));
		}
		if (System.getProperty("bloodmeter.results") != null) {
			devices.add(new BleDevice("CardioChek PA", BLOOD_MAC));
		}
		if (System.getProperty("glucose.value") != null) {
			devices.add(new BleDevice("BeneCheck PLUS", GLUCOSE_MAC));
		}
		return devices;
	}

	/** A new link to the device, or null when it is not around. */
	static PlayedDevice play(BleDevice device) {
		for (BleDevice around : around()) {
			if (around.getMac().equals(device.getMac()) && around.getName().equals(device.getName())) {
				if (device.getMac().equals(BLOOD_MAC)) {
					return new BloodMeter();
				} else if (device.getMac().equals(GLUCOSE_MAC)) {
					return new GlucoseMeter();
				}
				float[] weights = weights(System.getProperty("scale.weight"));
				return device.getName().endsWith("N1") ? new N1Scale(weights) : new M1Scale(weights);
			}
		}
		return null;
	}

	boolean canNotify(String service, String characteristic) {
		return mService.equalsIgnoreCase(service) && mNotify.equalsIgnoreCase(characteristic);
	}

	boolean canWrite(String service, String characteristic) {
		return mWrite != null && mService.equalsIgnoreCase(service) && mWrite.equalsIgnoreCase(characteristic);
	}

	void subscribe(BleNotifyCallback callback) {
		mCallback = callback;
		onSubscribed();
	}

	void close() {
		mClosed = true;
	}

	/** Sends a value on the notified characteristic, while the link is up. */
	void send(byte[] value) {
		if (!mClosed && mCallback != null) {
			mCallback.onCharacteristicChanged(value);
		}
	}

	void sendLater(final byte[] value, long delayMillis) {
		BleManager.post(new Runnable() {
			@Override
			public void run() {
				send(value);
			}
		}, delayMillis);
	}

	abstract void onSubscribed();

	void onWrite(byte[] data) {
	}

	private static float[] weights(String text) {
		String[] items = text.trim().split("\\s*,\\s*");
		float[] weights = new float[items.length];
		for (int i = 0; i < items.length; i++) {
			weights[i] = Float.parseFloat(items[i]);
		}
		return weights;
	}

	private static int tenths(float kg) {
		return Math.round(kg * 10);
	}

	/** M1: CA type payload xor. */
	static class M1Scale extends PlayedDevice {
		private final float[] mWeights;
		private int mNext;

		M1Scale(float[] weights) {
			super("0000ffb0-0000-1000-8000-00805f9b34fb", "0000ffb2-0000-1000-8000-00805f9b34fb",
					"0000ffb1-0000-1000-8000-00805f9b34fb");
			mWeights = weights;
		}

		@Override
		void onSubscribed() {
			stepOn(FIRST_READING_MS);
		}

		private void stepOn(long delayMillis) {
			if (mNext < mWeights.length) {
				int w = tenths(mWeights[mNext]);
				sendLater(frame(0x10, 0, 0, w >> 8, w), delayMillis);
			}
		}

		@Override
		void onWrite(byte[] data) {
			if (data.length == 6 && data[0] == (byte) 0xCA && data[1] == 0x20 && mNext < mWeights.length) {
				final int w = tenths(mWeights[mNext++]);
				BleManager.post(new Runnable() {
					@Override
					public void run() {
						send(frame(0x11, w >> 8, w));
						stepOn(NEXT_READING_MS);
					}
				}, 300);
			}
		}

		private static byte[] frame(int type, int... payload) {
			byte[] frame = new byte[payload.length + 3];
			frame[0] = (byte) 0xCA;
			frame[1] = (byte) type;
			for (int i = 0; i < payload.length; i++) {
				frame[i + 2] = (byte) payload[i];
			}
			for (int i = 0; i < frame.length - 1; i++) {
				frame[frame.length - 1] ^= frame[i];
			}
			return frame;
		}
	}

	/** N1: BC order info flags payload D4 C6 C8 D4, at most PACKET_PAYLOAD payload bytes a packet. */
	static class N1Scale extends PlayedDevice {
		private static final int PACKET_PAYLOAD = 6;
		private final float[] mWeights;
		private int mNext;
		private List<byte[]> mPackets;

		N1Scale(float[] weights) {
			super("0000ffe0-0000-1000-8000-00805f9b34fb", "0000ffe4-0000-1000-8000-00805f9b34fb",
					"0000ffe9-0000-1000-8000-00805f9b34fb");
			mWeights = weights;
		}

		@Override
		void onSubscribed() {
			// waits for the user data
		}

		@Override
		void onWrite(byte[] data) {
			if (data.length < 8 || data[0] != (byte) 0xBC) {
				return;
			}
			if (data[2] == 0x10 && mPackets == null) {
				measure(FIRST_READING_MS);
			} else if (data[2] == (byte) 0x8F) {
				BleManager.post(new Runnable() {
					@Override
					public void run() {
						sendNext();
					}
				}, 50);
			}
		}

		private void measure(long delayMillis) {
			if (mNext >= mWeights.length) {
				return;
			}
			mPackets = packets(tenths(mWeights[mNext++]));
			BleManager.post(new Runnable() {
				@Override
				public void run() {
					sendNext();
				}
			}, delayMillis);
		}

		private void sendNext() {
			if (mPackets == null || mPackets.isEmpty()) {
				return;
			}
			send(mPackets.remove(0));
			if (mPackets.isEmpty()) {
				mPackets = null;
				measure(NEXT_READING_MS);
			}
		}

		private static List<byte[]> packets(int w) {
			Calendar now = Calendar.getInstance();
			int year = now.get(Calendar.YEAR);
			byte[] payload = {(byte) (w >> 8), (byte) w, (byte) (year >> 8), (byte) year,
					(byte) (now.get(Calendar.MONTH) + 1), (byte) now.get(Calendar.DAY_OF_MONTH),
					(byte) now.get(Calendar.HOUR_OF_DAY), (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND)};
			List<byte[]> packets = new ArrayList<>();
			for (int at = 0; at < payload.length; at += PACKET_PAYLOAD) {
				int n = Math.min(PACKET_PAYLOAD, payload.length - at);
				byte[] packet = new byte[n + 8];
				packet[0] = (byte) 0xBC;
				packet[1] = (byte) (packets.size() + 1);
				packet[2] = 0x1D;
				packet[3] = (byte) (at + n < payload.length ? 0x02 : 0x00);
				System.arraycopy(payload, at, packet, 4, n);
				System.arraycopy(new byte[]{(byte) 0xD4, (byte) 0xC6, (byte) 0xC8, (byte) 0xD4}, 0, packet, n + 4, 4);
				packets.add(packet);
			}
			return packets;
		}
	}

	static class BloodMeter extends PlayedDevice {
		private static final int CHUNK = 20;

		BloodMeter() {
			super("0000fff0-0000-1000-8000-00805f9b34fb", "0000fff4-0000-1000-8000-00805f9b34fb", null);
		}

		@Override
		void onSubscribed() {
			Date now = new Date();
			StringBuilder text = new StringBuilder();
			text.append("\"SEQ:").append(++sRecords).append("\"\r\n");
			text.append("\"DATE:").append(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now)).append("\"\r\n");
			text.append("\"TIME:").append(new SimpleDateFormat("HH:mm", Locale.US).format(now)).append("\"\r\n");
			text.append("\"TEST:血脂\"\r\n");
			text.append("\"LOT:").append(System.getProperty("bloodmeter.lot", "0001")).append("\"\r\n");
			for (String field : System.getProperty("bloodmeter.results", "").split("\\s*,\\s*")) {
				if (!field.isEmpty()) {
					text.append('"').append(field.trim()).append("\"\r\n");
				}
			}
			byte[] bytes = text.toString().getBytes(Charset.forName("GB18030"));
			for (int at = 0, i = 0; at < bytes.length; at += CHUNK, i++) {
				byte[] chunk = new byte[Math.min(CHUNK, bytes.length - at)];
				System.arraycopy(bytes, at, chunk, 0, chunk.length);
				sendLater(chunk, FIRST_READING_MS + i * 30);
			}
		}
	}

	static class GlucoseMeter extends PlayedDevice {

		GlucoseMeter() {
			super("00001808-0000-1000-8000-00805f9b34fb", "00002a18-0000-1000-8000-00805f9b34fb", null);
		}

		@Override
		void onSubscribed() {
			String type = System.getProperty("glucose.type", "XT");
			int kind = "NS".equalsIgnoreCase(type) ? 0x51 : "DGC".equalsIgnoreCase(type) ? 0x61 : 0x41;
			// mg/dL is 1e-5 kg/L: the exponent starts at -5 and takes the decimals of the value
			double mantissa = Double.parseDouble(System.getProperty("glucose.value").trim());
			int exponent = -5;
			while (Math.abs(mantissa - Math.rint(mantissa)) > 1e-9 && exponent > -8 && Math.abs(mantissa * 10) < 2048) {
				mantissa *= 10;
				exponent--;
			}
			int m = (int) Math.round(mantissa);
			Calendar now = Calendar.getInstance();
			int year = now.get(Calendar.YEAR);
			byte[] record = {0x02, (byte) kind, 0x00, (byte) year, (byte) (year >> 8), (byte) (now.get(Calendar.MONTH) + 1),
					(byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY),
					(byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND),
					(byte) m, (byte) (((exponent & 0x0F) << 4) | ((m >> 8) & 0x0F)), 0x11};
			sendLater(record, FIRST_READING_MS);
		}
	}
}
