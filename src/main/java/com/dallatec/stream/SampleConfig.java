/*
 * Holds the acquisition settings: lead mode, ECG rate and window, sensor set, storage capacity and
 * a device profile. One shared instance is built at class load with defaults, and both getInstance
 * and getCurrent return it. applyFrom copies another config's fields into that object, so every
 * holder of it sees the change. Derived values such as samplePeriod and the sensor flags are fixed
 * in the constructor and change only through applyFrom.
 */
package com.dallatec.stream;

import com.dallatec.protocol.device.type.LeadMode;
import com.dallatec.protocol.device.type.SensorType;

public final class SampleConfig {
    static SampleConfig instance;
    public int frameSize;
    public int scale;
    boolean enableFilter;
    boolean enableNotch;
    DeviceProfiles.Profile settings;
    int count;
    boolean hasAccelerate;
    boolean hasTemperature;
    boolean extraFlagA;
    boolean extraFlagB;
    LeadMode channel;
    int sampleRate;
    int sampleWindow;
    SensorType sensorType;
    int accelRate;
    float samplePeriod;
    int capacityMb;
    int unitBytes;
    int type;

    public final int getCount() {
        return this.count;
    }

    public static SampleConfig getInstance() {
        return instance;
    }

    public static SampleConfig getCurrent() {
        return getInstance();
    }

    public final boolean hasAccelerate() {
        return this.hasAccelerate;
    }

    public final boolean hasTemperature() {
        return this.hasTemperature;
    }

    static {
        // Defaults: one lead at 500, window 200, battery with temperature and accelerometer, 8 MB
        // in 256-byte units, and profile A04.
        SampleConfig.instance =
                new SampleConfig(LeadMode.ECG_1, 500,
                        200, SensorType.BAT_TEMP_ACC, 8, 256, DeviceProfiles.Profile.A04);
    }
    
    /**
     * channel, sensorType and settings must be non-null, because the switch, the profile reads and
     * the toString call all dereference them.
     */
    public SampleConfig(final LeadMode channel, final int sampleRate, final int sampleWindow, final SensorType sensorType, final int capacityMb, final int capacityBytes, final DeviceProfiles.Profile settings) {
        this.frameSize = 4096;
        this.scale = 3;
        this.enableFilter = false;
        this.enableNotch = false;
        this.settings = null;
        this.count = 0;
        this.hasAccelerate = false;
        this.hasTemperature = false;
        this.extraFlagA = false;
        this.extraFlagB = false;
        this.channel = channel;
        this.sampleRate = sampleRate;
        this.sampleWindow = sampleWindow;
        this.sensorType = sensorType;
        // These flags are provisional: the profile's feature flags below overwrite both.
        switch (this.sensorType) {
            case BAT_TEMP:
                this.hasAccelerate = false;
                this.hasTemperature = true;
                break;
            case BAT_ACC:
                this.hasAccelerate = true;
                this.hasTemperature = false;
                break;
            case BAT_TEMP_ACC:
                this.hasAccelerate = true;
                this.hasTemperature = true;
                break;
            default:
                break;
        }
        this.accelRate = 5;
        // With the defaults, 3 * 1000 * 1000 = 3,000,000, divided by 4096 gives 732.42, and
        // divided by 200 gives about 3.662. The product is computed in int arithmetic before the
        // float division.
        this.samplePeriod = this.scale * 1000 * 1000 / (float)this.frameSize / (float)this.sampleWindow;
        this.capacityMb = capacityMb;
        this.unitBytes = capacityBytes;
        this.enableFilter = settings.features.filter;
        this.enableNotch = settings.features.notch;
        this.hasAccelerate = settings.features.accelerate;
        this.hasTemperature = settings.features.temperature;
        this.settings = settings;
        this.getClass().getSimpleName();
        this.toString();
    }
    
    /**
     * Integer percentage of n against the number of units in the capacity. The defaults give 8 *
     * 1048576 / 256 = 32768 units, so n = 16384 returns 50. A capacityMb of 2048 or more overflows
     * the int product, and a unit count of 0 throws ArithmeticException.
     */
    public final int percentOf(final int n) {
        return n * 100 / (this.capacityMb * 1048576 / this.unitBytes);
    }
    
    public final float getSamplePeriod() {
        return this.samplePeriod;
    }
    
    public final int getSampleRate() {
        return this.sampleRate;
    }
    
    public final int getAccelRate() {
        return this.accelRate;
    }

    public final int getEcgSampleRate() {
        return getSampleRate();
    }

    public final int getAccSampleRate() {
        return getAccelRate();
    }

    /**
     * Microvolts per raw ECG unit.
     */
    public final float getEcgScale() {
        return getSamplePeriod();
    }

    public final DeviceProfiles.Profile getParams() {
        return this.settings;
    }

    /**
     * The config as the recorder's words, in the form SampleConfigUtil.parse reads.
     */
    public final short[] getData() {
        // The short casts keep only the low 16 bits, so a value above 32767 wraps.
        return new short[] {EcgTypeInfo.channelCode(this.channel), (short) this.sampleRate, (short) this.sampleWindow,
                (short) this.sensorType.ordinal(), (short) this.capacityMb, (short) this.unitBytes};
    }

    /**
     * The device type the recorder reports.
     */
    public final void setType(final int type) {
        this.type = type;
    }
    
    public final LeadMode getChannel() {
        return this.channel;
    }
    
    /**
     * Copies into the shared instance in place. frameSize, scale and type are not copied, and
     * samplePeriod is copied as it is rather than recomputed.
     */
    public static void applyFrom(final SampleConfig sampleConfig) {
        final SampleConfig instance = getInstance();
        instance.samplePeriod = sampleConfig.samplePeriod;
        instance.enableNotch = sampleConfig.enableNotch;
        instance.count = sampleConfig.count;
        instance.sampleWindow = sampleConfig.sampleWindow;
        instance.sampleRate = sampleConfig.sampleRate;
        instance.channel = sampleConfig.channel;
        instance.sensorType = sampleConfig.sensorType;
        instance.accelRate = sampleConfig.accelRate;
        instance.capacityMb = sampleConfig.capacityMb;
        instance.unitBytes = sampleConfig.unitBytes;
        instance.hasAccelerate = sampleConfig.hasAccelerate;
        instance.extraFlagA = sampleConfig.extraFlagA;
        instance.extraFlagB = sampleConfig.extraFlagB;
        instance.hasTemperature = sampleConfig.hasTemperature;
        instance.enableFilter = sampleConfig.enableFilter;
        instance.settings = sampleConfig.settings;
    }
    
    @Override
    public final String toString() {
        // Comma-separated: channel, sensor type, rate, window, capacity, unit size, filter and
        // notch flags, then the profile label if a profile is set.
        final StringBuffer sb = new StringBuffer();
        sb.append(this.channel.name());
        sb.append(',');
        sb.append(this.sensorType.name());
        sb.append(',');
        sb.append(this.sampleRate);
        sb.append(',');
        sb.append(this.sampleWindow);
        sb.append(',');
        sb.append(this.capacityMb);
        sb.append(',');
        sb.append(this.unitBytes);
        sb.append(',');
        sb.append(this.enableFilter);
        sb.append(',');
        sb.append(this.enableNotch);
        sb.append(',');
        if (this.settings != null) {
            sb.append(this.settings.features.label);
        }
        return sb.toString();
    }
}
