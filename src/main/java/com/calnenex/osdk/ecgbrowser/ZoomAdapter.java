package com.calnenex.osdk.ecgbrowser;

/**
 * Carries out the zooms queued by ZoomEventForwarder, on the frame thread: X steps the speed and Y
 * the gain through the usual paper settings, and stops at either end.
 */
final class ZoomAdapter implements ZoomListener {
    /**
     * Both tables must be ascending for step() to find the neighbors.
     */
    static final float[] SPEEDS = {12.5f, 25f, 50f};
    static final float[] GAINS = {5f, 10f, 20f};
    final RealTimeEcgBrowser browser;

    ZoomAdapter(RealTimeEcgBrowser browser) {
        this.browser = browser;
    }

    // The next setting above (step 1) or below (step -1) the current value, or the value itself.
    static float step(float[] settings, float value, int step) {
        // A value not in the table moves to the nearest setting that way: 30 goes up to 50 and
        // down to 25. At either end, such as 50 going up, it stays put.
        if (step > 0) {
            for (float s : settings) {
                if (s > value) return s;
            }
        } else if (step < 0) {
            for (int i = settings.length - 1; i >= 0; i--) {
                if (settings[i] < value) return settings[i];
            }
        }
        return value;
    }

    private void zoom(int speedStep, int gainStep) {
        Scale scale = browser.getScale();
        // A step of 0 keeps that axis's current value.
        browser.setSpeedAndGain(step(SPEEDS, scale.getSpeed(), speedStep), step(GAINS, scale.getGain(), gainStep));
    }

    @Override
    public final void zoomInX() {
        zoom(1, 0);
    }

    @Override
    public final void zoomInY() {
        zoom(0, 1);
    }

    @Override
    public final void zoomInXY() {
        zoom(1, 1);
    }

    @Override
    public final void zoomOutX() {
        zoom(-1, 0);
    }

    @Override
    public final void zoomOutY() {
        zoom(0, -1);
    }

    @Override
    public final void zoomOutXY() {
        zoom(-1, -1);
    }
}
