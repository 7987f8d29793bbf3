package com.calnenex.usb;

import android.hardware.usb.UsbDevice;

import com.a.a.a.a.c;
import com.a.a.a.a.d;
import com.a.a.a.a.e;

/**
 * Finds the serial driver for a USB device: only the FTDI chip of the recorder is probed for.
 */
public final class SerialDeviceProber {
    /**
     * Built once per prober and reused for every lookup.
     */
    private final d table = new d().a(c.class);

    /**
     * Returns null when no driver serves the device.
     */
    public e findDevice(UsbDevice device) {
        return table.a(device);
    }
}
