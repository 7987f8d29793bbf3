package com.dallatec.core;

import com.dallatec.protocol.device.type.LeadMode;
import com.dallatec.protocol.device.type.SensorType;
import com.dallatec.stream.DeviceProfiles;
import com.dallatec.stream.EcgTypeInfo;
import com.dallatec.stream.SampleConfig;

/**
 * Reads a recorder's sampling words: the lead set's channel code (as EcgTypeInfo gives it), the
 * sample rate, the sample window, the sensor set (SensorType order), the capacity in MB and the
 * unit in bytes.
 */
public final class SampleConfigUtil {

    /**
     * Null when the words are not such a config.
     */
    public static SampleConfig parse(short[] words) {
        // Exactly six words, a positive rate and window, and a sensor index inside SensorType. The
        // array lookup below cannot go out of range.
        if (words == null || words.length != 6 || words[1] <= 0 || words[2] <= 0
                || words[3] < 0 || words[3] >= SensorType.values().length) {
            return null;
        }
        for (LeadMode mode : LeadMode.values()) {
            // The first lead mode with a matching channel code wins; no match gives null.
            if (EcgTypeInfo.channelCode(mode) == words[0]) {
                return new SampleConfig(mode, words[1], words[2],
                        SensorType.values()[words[3]], words[4], words[5], DeviceProfiles.Profile.A04);
            }
        }
        return null;
    }
}
