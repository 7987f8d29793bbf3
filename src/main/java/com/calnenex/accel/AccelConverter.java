/*
 * A single shared instance packs three axis values unchanged into a new x, y, z array.
 */
package com.calnenex.accel;

/**
 * 三轴加速度转换：设备的值已是 0.0039 g 单位，按 x、y、z 放入一个数组。
 */
public final class AccelConverter {
	private static final AccelConverter instance = new AccelConverter();

	public static AccelConverter getInstance() {
		return instance;
	}

	public short[] convert(short x, short y, short z) {
		return new short[] {x, y, z};
	}
}
