/*
 * Each Profile constant carries one fixed Features object, so callers read capability flags from
 * profile.features instead of switching on the constant.
 */
package com.dallatec.stream;

/**
 * Recorder models and what each one offers.
 */
public final class DeviceProfiles {

    public static final class Features {
        public final String label;
        public final boolean filter;
        public final boolean notch;
        public final boolean accelerate;
        public final boolean temperature;

        /**
         * The constructor is package-private, so Features can only be made here.
         */
        Features(String label, boolean filter, boolean notch, boolean accelerate, boolean temperature) {
            this.label = label;
            this.filter = filter;
            this.notch = notch;
            this.accelerate = accelerate;
            this.temperature = temperature;
        }
    }

    public enum Profile {
        /**
         * A04 offers acceleration and temperature but neither filter nor notch.
         */
        A04(new Features("A04", false, false, true, true));

        public final Features features;

        Profile(Features features) {
            this.features = features;
        }
    }
}
