package com.dallatec.protocol.device.type;

/**
 * The sensors beside the ECG: battery, with temperature and/or acceleration.
 */
public enum SensorType {
    /**
     * Every type includes the battery; only temperature and acceleration vary.
     */
    BAT, BAT_TEMP, BAT_ACC, BAT_TEMP_ACC
}
