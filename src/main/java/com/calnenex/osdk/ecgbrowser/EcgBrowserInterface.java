package com.calnenex.osdk.ecgbrowser;

/**
 * What a screen sets on an ECG browser view.
 */
public interface EcgBrowserInterface {
    void setSavePower(boolean savePower);

    void setGridVisible(boolean gridVisible);

    void setStandRectVisible(boolean standRectVisible);

    void setSpeedGainVisible(boolean speedGainVisible);

    /**
     * The listener told of every scale change; EcgBrowserInteractive gives its units.
     */
    void setEcgBrowserInteractive(EcgBrowserInteractive interactive);

    void showFps(boolean visible);

    void setScreenDPI(float dpi);

    void setScreenDPI(float inches, int xPixels, int yPixels);

    // mm/s and mm/mV
    void setSpeedAndGain(float speed, float gain);

    void setOpenTouch(boolean open);

    // packages per second
    void setSample(int sample);

    void setEcgColor(int color);

    void setTagColor(int color);

    /**
     * Grid line color and the paper background, as ARGB ints.
     */
    void setGridColor(int color, int bgColor);

    // one value per lead, in microvolts (Scale.UNITS_PER_MV to 1 mV)
    void ecgPackage(int[] leadData);

    void clearEcg();

    void setStandLineColor(int standLineColor);

    // mm
    void setSpeedGainFontSize(float speedGainFontSize);
}
