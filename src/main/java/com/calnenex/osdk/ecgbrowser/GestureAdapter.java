package com.calnenex.osdk.ecgbrowser;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * One-finger gestures: a horizontal drag is handed to the browser as a move in pixels.
 */
final class GestureAdapter extends GestureDetector.SimpleOnGestureListener {
    final RealTimeEcgBrowser browser;

    GestureAdapter(RealTimeEcgBrowser browser) {
        this.browser = browser;
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        // Returning false here makes GestureDetector drop the rest of the gesture, so onScroll
        // would never arrive.
        return true;
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceX is positive when the finger goes left, which brings later data in.
        browser.onDragX(distanceX);
        // The scroll is always consumed.
        return true;
    }
}
