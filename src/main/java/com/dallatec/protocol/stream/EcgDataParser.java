package com.dallatec.protocol.stream;

/**
 * Reads the id words and converts the raw values of a device: ECG samples are unsigned 12-bit,
 * centred at 2048; the temperature is in sixteenths of a degree.
 */
public class EcgDataParser {

	/**
	 * Volatile, and parse writes deviceId first, so a reader that sees idReady true also sees the
	 * id.
	 */
	public volatile boolean idReady = false;
	private volatile String deviceId = "";

	/** Id words, two characters each, high byte first; zero bytes are padding. */
	public void parse(short[] words) {
		StringBuilder id = new StringBuilder();
		for (short word : words) {
			// The mask drops the sign bits of >> 8; e.g. 0x4142 gives 'A' then 'B'.
			for (int c : new int[]{word >> 8 & 0xff, word & 0xff}) {
				if (c != 0) {
					id.append((char) c);
				}
			}
		}
		deviceId = id.toString();
		idReady = true;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void reset() {
		idReady = false;
		deviceId = "";
	}

	/** A raw temperature in hundredths of a degree. */
	public int convertValue(short raw) {
		// Integer math truncates: raw 37 gives 231, not 231.25.
		return raw * 100 / 16;
	}

	/** Raw samples as signed values around zero. */
	public short[] process(short[] data) {
		short[] samples = new short[data.length];
		for (int i = 0; i < data.length; i++) {
			// 2048 becomes 0, and 0..4095 maps to -2048..2047.
			samples[i] = (short) (data[i] - 2048);
		}
		return samples;
	}
}
