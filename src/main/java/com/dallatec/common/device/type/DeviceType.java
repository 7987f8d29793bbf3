package com.dallatec.common.device.type;

import com.dallatec.protocol.device.type.LeadMode;

/**
 * Lead sets under the name the headset recorder uses.
 */
public final class DeviceType {
    /**
     * The same constant as LeadMode.ECG_1, so identity comparisons hold.
     */
    public static final LeadMode ECG_1 = LeadMode.ECG_1;
}
