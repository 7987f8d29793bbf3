package com.calnenex.usb;

/**
 * Receives the bytes read from the USB serial port; the buffer is reused, so copy the first len
 * bytes before returning.
 */
public interface DataListener {
    /**
     * Only buf[0] up to buf[len − 1] belong to this read.
     */
    void onData(byte[] buf, int len);
}
