package com.calnenex.bluetooth;

/**
 * The Bluetooth side handed to the application; {@link BluetoothScanner} is it under its full name.
 */
public interface BluetoothClient {
}
