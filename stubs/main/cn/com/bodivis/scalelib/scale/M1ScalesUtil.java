/*
 * Stand-in for the body-scale library's M1 (older) scale format. Every frame starts with 0xCA and a
 * type byte and ends with the XOR of the bytes before it:
 * live weight  CA 10 00 00 wH wL x   (weight in 0.1 kg, big-endian)
 * result       CA 11 wH wL x
 * user data    CA 20 sex age height x   (written by the app)
 */
package cn.com.bodivis.scalelib.scale;

public class M1ScalesUtil implements ScalesUtils.Protocol {

	@Override
	public float parseWeight(byte[] frame) {
		return valid(frame, 0x10, 7) ? weight(frame, 4) : 0;
	}

	@Override
	public float resultWeight(byte[] frame) {
		return valid(frame, 0x11, 5) ? weight(frame, 2) : -1;
	}

	@Override
	public String resultTime(byte[] frame) {
		return null;
	}

	@Override
	public byte[] userData(int age, int height, int sex) {
		return seal(new byte[]{(byte) 0xCA, 0x20, (byte) sex, (byte) age, (byte) height, 0});
	}

	@Override
	public byte[] command(int code) {
		return seal(new byte[]{(byte) 0xCA, (byte) code, 0});
	}

	private static boolean valid(byte[] frame, int type, int length) {
		return frame.length == length && frame[0] == (byte) 0xCA && frame[1] == (byte) type
				&& frame[length - 1] == xor(frame, length - 1);
	}

	private static float weight(byte[] frame, int at) {
		return (((frame[at] & 0xFF) << 8) | (frame[at + 1] & 0xFF)) / 10f;
	}

	private static byte[] seal(byte[] frame) {
		frame[frame.length - 1] = xor(frame, frame.length - 1);
		return frame;
	}

	private static byte xor(byte[] frame, int length) {
		byte x = 0;
		for (int i = 0; i < length; i++) {
			x ^= frame[i];
		}
		return x;
	}
}
