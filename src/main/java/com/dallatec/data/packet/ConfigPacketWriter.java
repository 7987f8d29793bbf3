/*
 * Serializes a DeviceConfig into the out stream inherited from PacketWriter and marks the packet
 * as type 23. writeConfig holds the inherited lock while it writes a fixed sequence of records,
 * each a tag byte followed by its value, so two writeConfig calls do not interleave their records.
 */
package com.dallatec.data.packet;

import java.io.IOException;

public final class ConfigPacketWriter extends PacketWriter {
	
    public ConfigPacketWriter() {
        packetType = 23;
    }
    
    // 按 标签字节 + 值 的顺序写出配置
    public final void writeConfig(DeviceConfig config) {
        synchronized(lock) {
            try {
            	
            	out.writeByte(0);
                // Only elements 0 and 1 are written, so splitToShorts must return at least two.
                short[] deviceIDint = ConvertUtils.splitToShorts(config.deviceId);
                out.writeShort(deviceIDint[0]);
                out.writeShort(deviceIDint[1]);
                
            	// Tags go out in a fixed order that is not numeric: 3 comes before 1, and the list
            	// jumps from 22 to 24 and from 24 to 32.
            	out.writeByte(3);
            	// Tags 3, 24 and 36 carry a value written with writeByte; the rest use writeShort,
            	// and the two ids use a pair of shorts.
            	out.writeByte(config.tag3Value);
            	out.writeByte(1);
            	out.writeShort(config.tag1Value);
            	
            	out.writeByte(2);
            	out.writeShort(config.tag2Value);
            	out.writeByte(6);
            	out.writeShort(config.tag6Value);
            	out.writeByte(8);
            	out.writeShort(config.tag8Value);
            	out.writeByte(11);
            	out.writeShort(config.tag11Value);
            	out.writeByte(12);
            	out.writeShort(config.tag12Value);
            	out.writeByte(13);
            	out.writeShort(config.tag13Value);
            	out.writeByte(14);
            	out.writeShort(config.tag14Value);
            	out.writeByte(15);
            	out.writeShort(config.tag15Value);
            	out.writeByte(16);
            	out.writeShort(config.tag16Value);
            	out.writeByte(17);
            	out.writeShort(config.tag17Value);
            	out.writeByte(18);
            	out.writeShort(config.tag18Value);
            	out.writeByte(19);
            	out.writeShort(config.tag19Value);
            	out.writeByte(20);
            	out.writeShort(config.tag20Value);
            	out.writeByte(21);
            	out.writeShort(config.tag21Value);
            	out.writeByte(22);
            	out.writeShort(config.tag22Value);
            	out.writeByte(24);
            	out.writeByte(config.tag24Value);
            	out.writeByte(32);
            	out.writeShort(config.tag32Value);
            	out.writeByte(33);
            	out.writeShort(config.tag33Value);
            	out.writeByte(34);
            	// Tag 34 is followed by the mobile id, split the same way as the device id.
            	short[] mobileIDint = ConvertUtils.splitToShorts(config.mobileId);
                out.writeShort(mobileIDint[0]);
                out.writeShort(mobileIDint[1]);

                out.writeByte(36);
            	out.writeByte(config.tag36Value);
            } catch(IOException e) {
            	e.printStackTrace();
            }            
        }
    }
}
