package com.calnenex.osdk.ecgbrowser;

/**
 * Zoom steps of a pinch: X is the speed, Y the gain.
 */
interface ZoomListener {
    /**
     * In moves the setting up (faster speed, higher gain) and out moves it down; XY moves both.
     */
    void zoomInX();

    void zoomInY();

    void zoomInXY();

    void zoomOutX();

    void zoomOutY();

    void zoomOutXY();
}
