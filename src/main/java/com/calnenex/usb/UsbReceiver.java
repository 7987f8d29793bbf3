/*
 * Receives the answer to the controller's USB permission request and the system's detach
 * broadcast. A granted permission with a device goes back to requestConnection; a denial reports a
 * failed connection. A detach closes an open link and notifies the listener.
 */
package com.calnenex.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

final class UsbReceiver extends BroadcastReceiver {
    final UsbSerialController controller;

    UsbReceiver(UsbSerialController usbSerialController) {
        controller = usbSerialController;
    }

    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (controller.action.equals(action)) {
            synchronized (this) {
                UsbDevice device = intent.getParcelableExtra("device");
                // A missing "permission" extra counts as denied; a grant without a device extra
                // does nothing.
                if (intent.getBooleanExtra("permission", false)) {
                    if (device != null) {
                        controller.requestConnection(device);
                    }
                } else {
                    controller.notifyConnectFailed();
                }
            }
        } else if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
            UsbDevice device = intent.getParcelableExtra("device");
            if (device != null) {
                // The detached device is not compared with the connected one, so any detach closes
                // an open link.
                if (controller.isConnected()) {
                    controller.close();
                }
                if (controller.listener != null) {
                    controller.listener.onDeviceDetached();
                }
            }
        }
    }
}
