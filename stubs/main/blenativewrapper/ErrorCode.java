/*
 * Stand-in for the BLE wrapper library's error codes: why a connection or a GATT operation failed.
 */
package blenativewrapper;

public enum ErrorCode {
	PairingFailed,
	NotConnected,
}
