package com.calnenex.osdk.ecgbrowser;

/**
 * Paper speed (mm/s) and gain (mm/mV) turned into pixels for the screen's px per mm and the
 * sample rate (packages per second).
 */
final class Scale {
    static final float SPEED_25MM_S = 25f;
    static final float GAIN_10MM_MV = 10f;
    // ecgPackage values are microvolts.
    static final float UNITS_PER_MV = 1000f;

    private float pxPerMm;
    private float speed = SPEED_25MM_S;
    private float gain = GAIN_10MM_MV;
    /**
     * Packages per second until setSample is called.
     */
    private int sample = 500;

    Scale(float pxPerMm) {
        this.pxPerMm = pxPerMm;
    }

    void setPxPerMm(float pxPerMm) {
        this.pxPerMm = pxPerMm;
    }

    void setGainAndSpeed(float gain, float speed) {
        this.gain = gain;
        this.speed = speed;
    }

    void setSample(int sample) {
        this.sample = sample;
    }

    float getGain() {
        return gain;
    }

    float getSpeed() {
        return speed;
    }

    // Pixels of one second of trace.
    float getUnitWidth() {
        // Example: 25 mm/s at 6.3 px/mm gives 157.5 px.
        return speed * pxPerMm;
    }

    // Pixels between two packages.
    float getXStep() {
        // Example: 157.5 px over 500 packages is 0.315 px.
        return getUnitWidth() / sample;
    }

    float getPixelsPerPackage() {
        // Same value as getXStep.
        return getXStep();
    }

    float getSamplesPerPixel() {
        // Inverse of getXStep: 500 / 157.5 ≈ 3.17 packages per pixel.
        return sample / getUnitWidth();
    }

    float getPackagesPerPixel() {
        // Same value as getSamplesPerPixel.
        return getSamplesPerPixel();
    }

    // Pixels of 1 mV.
    float getMvPixels() {
        // Example: 10 mm/mV at 6.3 px/mm gives 63 px.
        return gain * pxPerMm;
    }

    // Pixels of one value unit.
    float getYScale() {
        // Example: 63 px / 1000 gives 0.063 px per microvolt.
        return getMvPixels() / UNITS_PER_MV;
    }
}
