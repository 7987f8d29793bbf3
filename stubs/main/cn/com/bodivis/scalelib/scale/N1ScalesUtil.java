/*
 * Stand-in for the body-scale library's N1 (mini) scale format. A frame is a 4-byte header
 * BC order info flags, a payload, and the trailer D4 C6 C8 D4. Flags: bit 0 the test failed, bit 1
 * more packets follow. Info numbers: 0x10 user data (payload sex age height, written by the app),
 * 0x1D result (payload wH wL, weight in 0.1 kg, then year(2) month day hour minute second), other
 * numbers are commands with no payload (0x8F: send the next packet).
 */
package cn.com.bodivis.scalelib.scale;

public class N1ScalesUtil implements ScalesUtils.Protocol {

	private static final byte[] TRAILER = {(byte) 0xD4, (byte) 0xC6, (byte) 0xC8, (byte) 0xD4};
	private static final int RESULT_PAYLOAD = 9;

	@Override
	public float parseWeight(byte[] frame) {
		return Math.max(0, resultWeight(frame));
	}

	@Override
	public float resultWeight(byte[] frame) {
		if (!isResult(frame)) {
			return -1;
		}
		return (((frame[4] & 0xFF) << 8) | (frame[5] & 0xFF)) / 10f;
	}

	@Override
	public String resultTime(byte[] frame) {
		if (!isResult(frame)) {
			return null;
		}
		return String.format("%04d-%02d-%02d %02d:%02d:%02d", ((frame[6] & 0xFF) << 8) | (frame[7] & 0xFF),
				frame[8], frame[9], frame[10], frame[11], frame[12]);
	}

	@Override
	public byte[] userData(int age, int height, int sex) {
		return frame(0x10, new byte[]{(byte) sex, (byte) age, (byte) height});
	}

	@Override
	public byte[] command(int code) {
		return frame(code, new byte[0]);
	}

	private static boolean isResult(byte[] frame) {
		int n = frame.length;
		return n == 8 + RESULT_PAYLOAD && frame[0] == (byte) 0xBC && frame[2] == 0x1D && (frame[3] & 0x01) == 0
				&& frame[n - 4] == TRAILER[0] && frame[n - 3] == TRAILER[1] && frame[n - 2] == TRAILER[2]
				&& frame[n - 1] == TRAILER[3];
	}

	private static byte[] frame(int info, byte[] payload) {
		byte[] frame = new byte[8 + payload.length];
		frame[0] = (byte) 0xBC;
		frame[1] = 0x01;
		frame[2] = (byte) info;
		System.arraycopy(payload, 0, frame, 4, payload.length);
		System.arraycopy(TRAILER, 0, frame, 4 + payload.length, 4);
		return frame;
	}
}
