package com.calnenex.osdk.ecgbrowser;

/**
 * Turns millimetres on the screen into pixels from the screen's dots per inch.
 */
final class DpiConverter {
    private static final float MM_PER_INCH = 25.4f;
    /**
     * The default of 160 dpi applies until setDpi is called, giving 160 / 25.4 ≈ 6.3 px per mm.
     */
    private float dpi = 160f;

    void setDpi(float dpi) {
        this.dpi = dpi;
    }

    float getDpi() {
        return dpi;
    }

    float getPxPerMm() {
        return dpi / MM_PER_INCH;
    }

    float mmToPx(float mm) {
        // Example: 10 mm at 160 dpi ≈ 63 px.
        return mm * getPxPerMm();
    }
}
