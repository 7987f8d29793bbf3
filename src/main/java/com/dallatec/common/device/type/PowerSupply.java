package com.dallatec.common.device.type;

import com.dallatec.protocol.device.type.SensorType;

/**
 * Sensor sets under the name the headset recorder uses.
 */
public final class PowerSupply {
    /**
     * The same constant as SensorType.BAT, so both names compare equal.
     */
    public static final SensorType BAT = SensorType.BAT;
}
