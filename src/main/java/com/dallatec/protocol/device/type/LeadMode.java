package com.dallatec.protocol.device.type;

/**
 * The device's ECG lead set: one, three, four or eight channels.
 */
public enum LeadMode {
    /**
     * ECG_n carries n channels; keep the order if ordinals are stored.
     */
    ECG_1, ECG_3, ECG_4, ECG_8
}
