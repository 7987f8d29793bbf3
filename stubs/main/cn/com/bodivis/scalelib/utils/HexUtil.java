/*
 * Stand-in for the body-scale library's hex helper.
 */
package cn.com.bodivis.scalelib.utils;

public class HexUtil {

	/** The value of one upper-case hex digit, e.g. 'B' gives 11; -1 for any other character. */
	public static byte charToByte(char c) {
		return (byte) "0123456789ABCDEF".indexOf(c);
	}
}
