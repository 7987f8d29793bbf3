/*
 * Holds recorder settings as public fields: two long ids and a set of values named by tag number,
 * with no logic of its own.
 */
package com.dallatec.data.packet;

/**
 * The recorder settings that ConfigPacketWriter writes as tagged values.
 */
public class DeviceConfig {
    public long deviceId;
    public long mobileId;
    /**
     * Tags 3, 24 and 36 hold byte values; every other tag field below holds a short.
     */
    public byte tag3Value;
    public byte tag24Value;
    public byte tag36Value;
    public short tag1Value;
    public short tag2Value;
    public short tag6Value;
    public short tag8Value;
    public short tag11Value;
    public short tag12Value;
    public short tag13Value;
    public short tag14Value;
    public short tag15Value;
    public short tag16Value;
    public short tag17Value;
    public short tag18Value;
    public short tag19Value;
    public short tag20Value;
    public short tag21Value;
    public short tag22Value;
    public short tag32Value;
    public short tag33Value;
}
