/*
 * Receives decoded device input from the Bluetooth link and routes it into the owning
 * BluetoothGalriZo. ID and ECG buffers go through the owner's dataParser. Sample configuration,
 * filter status, filter state and firmware version are stored in owner fields, which the owner's
 * read methods poll after a short sleep. Battery, temperature, axis, ECG, stop and state events
 * are forwarded to owner.listener only when one is set. The class keeps no state of its own:
 * everything it writes lives on the owner.
 */
package com.dallatec.device;

import com.dallatec.stream.SampleConfig;
import com.dallatec.core.SampleConfigUtil;
import com.dallatec.protocol.command.StatusPacket;
import com.dallatec.protocol.stream.DeviceInput;
import com.calnenex.cache.DeviceInfoCache;

final class BluetoothEventCallback implements DeviceInput {
    final BluetoothGalriZo owner;

    BluetoothEventCallback(BluetoothGalriZo bluetoothGalriZoObj) {
        owner = bluetoothGalriZoObj;
    }

    @Override
    public final void onDeviceIdData(short[] buffer) {
        // The parsed ID becomes visible through dataParser's idReady flag and getDeviceId, which
        // readDeviceId polls after each request.
        owner.dataParser.parse(buffer);
    }

    @Override
    public final void onStopped() {
        if (owner.listener != null) {
            owner.listener.onStopped();
        }
    }

    @Override
    public final void onDeviceInfoData(short[] buff) {
        if (buff != null) {
            // Reset first, so a buffer whose status packet fails to parse or carries a nonzero
            // status leaves filterPassed false; only a parsed packet with status 0 sets it true.
            owner.filterPassed = false;
            // The same buffer is parsed twice, once as a sample configuration and once as a status
            // packet, and the two results are used independently.
            SampleConfig sampleData = SampleConfigUtil.parse(buff);
            StatusPacket filter = new StatusPacket();
            boolean statusResult = filter.parse(buff);
            if (statusResult && filter.status == 0) {
                owner.filterPassed = true;
            }
            if (sampleData != null) {
                // A parsed configuration is both cached and published to owner.latestData, which
                // readLatestData clears before its request and then polls; a null parse leaves
                // latestData as it was.
                DeviceInfoCache.getInstance().save(sampleData.getData());
                owner.latestData = sampleData;
            }
        }
    }

    @Override
    public final void onDeviceType(int type) {
        // The type goes into the shared SampleConfig instance, not into owner.latestData.
        SampleConfig.getInstance().setType(type);
    }

    /**
     * Status packet layouts by type: 3 has the battery only; 4 adds the temperature; 5 adds three
     * axis values; 6 has all of them. buff must be long enough for its type (5 shorts for type 6).
     */
    @Override
    public final void onStatus(int eventType, short[] buff) {
        // Event types other than 3 to 6 fall to default and are dropped. Example: type 6 with buff
        // {80, t, 1, 2, 3} gives onBattery(80), then the converted t, then onAxisValues(1, 2, 3).
        switch (eventType) {
            case 3:
                if (owner.listener != null) {
                    short battery = buff[0];
                    owner.listener
                            .onBattery(battery);
                }
                break;
            case 4:
                if (owner.listener != null) {
                    short battery = buff[0];
                    owner.listener.onBattery(battery);
                }
                // The temperature is converted even with no listener, but only delivered when
                // one is set.
                short rawTemperature = buff[1];
                short temperature = (short) owner.dataParser
                        .convertValue(rawTemperature);
                if (owner.listener != null) {
                    owner.listener.onTemperature(temperature);
                }
                break;
            case 5:
                if (owner.listener != null) {
                    short battery = buff[0];
                    owner.listener.onBattery(battery);
                }
                if (owner.listener != null) {
                    // Type 5 carries no temperature, so its axes start at index 1 rather than at
                    // index 2 as in type 6.
                    short x = buff[1];
                    short y = buff[2];
                    short z = buff[3];
                    owner.listener.onAxisValues(x, y, z);
                }
                break;
            case 6:
                if (owner.listener != null) {
                    short battery = buff[0];
                    owner.listener.onBattery(battery);
                }
                short raw = buff[1];
                short converted = (short) owner.dataParser.convertValue(raw);
                if (owner.listener != null) {
                    owner.listener.onTemperature(converted);
                }
                if (owner.listener != null) {
                    short x = buff[2];
                    short y = buff[3];
                    short z = buff[4];
                    owner.listener.onAxisValues(x, y, z);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void onEcgData(short[] data) {
        // Samples always pass through the parser, even when no listener will receive the result.
        short[] result = owner.dataParser.process(data);
        if (owner.listener != null) {
            owner.listener.onEcgData(result);
        }
    }

    @Override
    public final void onFilterState(boolean flag) {
        // Read back by isFilterEnabled and by readFilterState after its sleep.
        owner.filterState = flag;
    }

    @Override
    public final void onVersion(String version) {
        // readVersion clears firmwareVersion before its request and then reads what this callback
        // stored.
        owner.firmwareVersion = version;
    }

    @Override
    public final void onStateChanged(boolean state) {
        if (owner.listener != null) {
            owner.listener.onStateChanged(state);
        }
    }
}
