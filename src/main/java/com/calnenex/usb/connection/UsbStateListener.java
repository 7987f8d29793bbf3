package com.calnenex.usb.connection;

import com.calnenex.usb.UsbSerialController;

/**
 * The device-found and detached events of a UsbSerialController.
 */
public interface UsbStateListener extends UsbSerialController.UsbListener {
}
