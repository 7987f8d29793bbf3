package com.calnenex.config;

import com.dallatec.stream.DeviceProfiles;

/**
 * What the record files say about the recorder and where a record goes when none is given.
 */
public final class DeviceConfig {
    /** Whether acceleration is written to the record files. */
    public static boolean accelerateEnabled = true;

    /**
     * All values are fixed at construction; only accelerateEnabled changes, through
     * DeviceHelper.applySampleParams.
     */
    private static final DeviceConfig instance = new DeviceConfig();

    /**
     * The JVM temporary directory is the default home for records.
     */
    private final String recordDir = System.getProperty("java.io.tmpdir");
    private final String deviceModel = DeviceProfiles.Profile.A04.features.label;
    /** Empty: the record files then carry the default factory id. */
    private final String factoryId = "";
    private final String extraHeader = "";

    public static DeviceConfig getInstance() {
        return instance;
    }

    public final String getRecordDir() {
        return recordDir;
    }

    public final String getDeviceModel() {
        return deviceModel;
    }

    public final String getFactoryId() {
        return factoryId;
    }

    public final String getExtraHeader() {
        return extraHeader;
    }
}
