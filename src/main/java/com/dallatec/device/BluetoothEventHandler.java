/*
 * Handles messages for the Bluetooth device. Message 1003 starts a new thread that runs
 * BluetoothDeviceInfoTask for the owner, so that work runs off the handler's thread; every other
 * message code is ignored.
 */
package com.dallatec.device;

import android.os.Handler;
import android.os.Message;

final class BluetoothEventHandler extends Handler {
    final BluetoothGalriZo owner;

    BluetoothEventHandler(BluetoothGalriZo bluetoothGalriZoObj) {
        owner = bluetoothGalriZoObj;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch ((msg).what) {
            case 1003:
                Thread thread;
                thread = new Thread(
                        new BluetoothDeviceInfoTask(owner),
                        "EcgBluetoothDevice  getDeviceInfo");
                thread.start();
                break;
            default:
                break;
        }
    }
}
