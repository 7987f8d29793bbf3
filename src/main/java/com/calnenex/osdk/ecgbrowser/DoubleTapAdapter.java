/*
 * Double-tap listener that sets the browser's scale back to its defaults, then asks it to reset;
 * other tap events are left unhandled.
 */
package com.calnenex.osdk.ecgbrowser;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A double tap goes back to the default scale, 25 mm/s and 10 mm/mV.
 */
final class DoubleTapAdapter implements GestureDetector.OnDoubleTapListener {
    final RealTimeEcgBrowser browser;

    DoubleTapAdapter(RealTimeEcgBrowser browser) {
        this.browser = browser;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e) {
        // Returning false leaves confirmed single taps to other handlers.
        return false;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        // Scale is set first, so whatever onReset does sees the default speed and gain already in
        // place.
        browser.setSpeedAndGain(Scale.SPEED_25MM_S, Scale.GAIN_10MM_MV);
        browser.onReset();
        return true;
    }

    @Override
    public final boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }
}
