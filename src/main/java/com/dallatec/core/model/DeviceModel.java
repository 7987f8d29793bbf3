package com.dallatec.core.model;

import com.dallatec.stream.DeviceProfiles;

/**
 * Recorder models under the name the headset recorder uses.
 */
public final class DeviceModel {
    /**
     * The same object as DeviceProfiles.Profile.A04.
     */
    public static final DeviceProfiles.Profile A04 = DeviceProfiles.Profile.A04;
}
