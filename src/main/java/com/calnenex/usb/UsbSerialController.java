package com.calnenex.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.a.a.a.a.c;
import com.a.a.a.a.d;
import com.a.a.a.a.e;
import com.a.a.a.a.f;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives one USB serial link: finds a matching device, asks for permission, opens it and runs a
 * read thread; progress is reported to the handler as message 4 (opened), 5 (failed) and 6
 * (closed).
 */
public final class UsbSerialController {

    /**
     * Permission broadcast action, unique per app because it is built from the package name;
     * UsbReceiver matches it against incoming intents.
     */
    final String action;

    private Context context;
    private UsbManager usbManager;
    private PendingIntent permissionIntent;

    UsbListener listener;
    private DataListener dataListener;
    private Handler handler;

    private BroadcastReceiver receiver;
    private ReadThread connection;

    private d prober;

    public UsbSerialController(Context context) {
        prober = null;
        connection = null;

        prober = new d();
        // Only devices of the c class are probed for.
        prober.a(c.class);

        this.context = context.getApplicationContext();
        String packageName = this.context.getPackageName();
        action = packageName + ".UsbSerial.USB_PERMISSION";

        usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        // The permission result comes back as a broadcast with this action, so registerUsbReceiver
        // must run before requestPermission or the answer is lost. Mutable, so that the system can
        // add the device and the answer, and so explicit, as targets from 31 and 34 require.
        permissionIntent = PendingIntent.getBroadcast(this.context, 0, new Intent(action).setPackage(packageName), PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Registers the same receiver for permission results and for detach events; calling it again
     * while registered does nothing.
     */
    public final void registerUsbReceiver() {
        if (receiver == null) {
            receiver = new UsbReceiver(this);
            IntentFilter filter = new IntentFilter(action);
            // Target 34 requires an app-defined action's receiver to say it is not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
            IntentFilter detachFilter = new IntentFilter("android.hardware.usb.action.USB_DEVICE_DETACHED");
            context.registerReceiver(receiver, detachFilter);
        }
    }

    private void unregisterUsbReceiver() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public final boolean isConnected() {
        // True only while a read thread exists and has not been cancelled.
        return connection != null && connection.isRunning();
    }

    /**
     * Fails through notifyConnectFailed when the phone has no USB host feature or no serial device
     * is attached; otherwise uses the first device found.
     */
    public final void open() {
        registerUsbReceiver();

        PackageManager packageManager = context.getPackageManager();
        if (!packageManager.hasSystemFeature("android.hardware.usb.host")) {
            notifyConnectFailed();
        } else {
            List<e> list = findSerialDevices();
            if (list == null) {
                notifyConnectFailed();
            } else {
                if (listener != null) {
                    listener.onDeviceFound();
                }
                // findSerialDevices never returns an empty list, so index 0 is present here.
                UsbDevice device = list.get(0).a();
                requestConnection(device);
            }
        }
    }

    /**
     * Runs twice when permission is missing: first it only asks, then UsbReceiver calls it again
     * once the user grants access.
     */
    void requestConnection(UsbDevice device) {
        if (!usbManager.hasPermission(device)) {
            usbManager.requestPermission(device, permissionIntent);
        } else {
            // Devices are scanned again here because the list may have changed while the
            // permission dialog was shown; the device asked for is opened if it is still there.
            List<e> list = findSerialDevices();
            e serialDevice = null;
            for (int i = 0; list != null && i < list.size(); i++) {
                if (list.get(i).a().equals(device)) {
                    serialDevice = list.get(i);
                }
            }
            if (serialDevice == null) {
                notifyConnectFailed();
            } else {
                UsbDeviceConnection deviceConnection = usbManager.openDevice(serialDevice.a());
                if (deviceConnection == null) {
                    notifyConnectFailed();
                } else {
                    // Only the first port of the device is used.
                    f port = (f) serialDevice.b().get(0);
                    boolean opened = true;
                    try {
                        port.a(deviceConnection);
                        port.b();
                    } catch (IOException e) {
                        e.printStackTrace();
                        opened = false;
                        deviceConnection.close();
                    }
                    if (opened) {
                        if (handler != null) {
                            handler.sendEmptyMessage(4);
                        }
                        // A connection already running is cancelled first, so there is never more
                        // than one read thread.
                        if (connection != null) {
                            connection.cancel();
                            connection = null;
                        }
                        connection = new ReadThread(port);
                    } else {
                        notifyConnectFailed();
                    }
                }
            }
        }
    }

    /**
     * Message 6 is sent only if a connection was actually open; the receiver is unregistered
     * either way. The read thread closes too when its link fails, so a close is made once.
     */
    public final synchronized void close() {
        if (connection != null) {
            connection.cancel();
            connection = null;
            if (handler != null) {
                handler.sendEmptyMessage(6);
            }
        }
        unregisterUsbReceiver();
    }

    /** open() under the name the device layer calls. */
    public final void start() {
        open();
    }

    /** close() under the name the device layer calls. */
    public final void stop() {
        close();
    }

    public final void write(byte data[]) {
        if (connection != null) {
            connection.write(data);
        }
    }

    /**
     * A failure also unregisters the receiver, so a later open() has to register it again.
     */
    final void notifyConnectFailed() {
        if (handler != null) {
            handler.sendEmptyMessage(5);
        }
        unregisterUsbReceiver();
    }

    /**
     * Returns null rather than an empty list when no device matches; callers treat null as
     * failure.
     */
    private List<e> findSerialDevices() {
        List<e> devices = new ArrayList<e>();
        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            e usbSerialDevice = new SerialDeviceProber().findDevice(usbDevice);
            if (usbSerialDevice != null) {
                devices.add(usbSerialDevice);
            }
        }
        if (devices.isEmpty()) {
            return null;
        }
        return devices;
    }

    public final void setListener(UsbListener usbListener) {
        listener = usbListener;
    }

    public final void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    public final void setHandler(Handler handler) {
        this.handler = handler;
    }

    public interface UsbListener {
        void onDeviceFound();

        void onDeviceDetached();
    }

    private final class ReadThread extends Thread {
        private volatile boolean running = false;
        private f port;

        public ReadThread(f port) {
            this.port = port;
            running = true;
            // The thread starts as soon as it is constructed, so running must be set to true
            // before start().
            start();
        }

        public final void run() {
            long start = System.currentTimeMillis();
            byte readBuffer[] = new byte[10 * 1024];
            while (running) {
                int len = 0;
                try {
                    // The same buffer is reused for every read, so a DataListener must copy the
                    // first len bytes before returning.
                    len = port.a(readBuffer);
                    if (dataListener != null) {
                        dataListener.onData(readBuffer, len);
                    }
                } catch (IOException e) {
                    // A read error while running means the link failed: it is closed and reported
                    // as closed, which ends the loop.
                    e.printStackTrace();
                    if (running) {
                        close();
                    }
                }
            }
        }

        public final boolean isRunning() {
            return running;
        }

        public final synchronized void write(byte[] data) {
            try {
                port.b(data);
            } catch (IOException e) {
                Log.e("UsbSerial", "Exception during write", e);
            }
        }

        /**
         * Clears the flag and closes the port; closing is expected to unblock a pending read so
         * run() can exit.
         */
        public final synchronized void cancel() {
            running = false;
            try {
                port.a();
            } catch (IOException e) {
                Log.e("UsbSerial", "close() of connect socket failed", e);
            }
        }
    }

}
