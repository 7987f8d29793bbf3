/*
 * These codes are static and not final, so one change is seen by all code that reads them. The
 * defaults equal the numbers the Bluetooth and USB devices post, such as 1001 with 2 for
 * connected.
 */
package com.dallatec.headset.audio;

/**
 * Handler message codes the headset posts; the device sets them (GalriZoAdapter.init*Codes).
 */
public final class MessageCodes {
	public static int connectStateMessage = 1002;
	public static int connectStateConnected = 1;
	public static int connectStateDisconnected = 2;
	public static int audioStateMessage = 1001;
	public static int audioStateError = 4;
	public static int audioStateOff = 3;
	public static int audioStateOn = 2;
	public static int audioStateIdle = 1;
	public static int deviceInfoMessage = 1003;
	public static int deviceInfoFailed = 0;
	public static int deviceInfoReceived = 1;
}
