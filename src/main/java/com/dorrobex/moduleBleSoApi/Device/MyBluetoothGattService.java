/*
 * Thin BluetoothGattService subclass whose constructor just forwards the UUID and service type.
 */
package com.dorrobex.moduleBleSoApi.Device;

import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class MyBluetoothGattService extends BluetoothGattService {
    public MyBluetoothGattService(UUID uuid, int type){
        super(uuid,type);
    }
}
