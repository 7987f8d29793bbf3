/*
 * Handles touches inside the browser's view rectangle. Each such touch stamps lastUpdateTime and
 * goes to touchHandler first; it reaches gestureDetector only if touchHandler does not handle it.
 * Touches outside the rectangle return false and are left unconsumed.
 */
package com.calnenex.osdk.ecgbrowser;

import android.view.MotionEvent;
import android.view.View;

final class BrowserTouchListener implements View.OnTouchListener {
    final RealTimeEcgBrowser browser;

    BrowserTouchListener(RealTimeEcgBrowser browser) {
        this.browser = browser;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        if (!browser.getRect().contains(x, y)) {
            return false;
        }
        browser.lastUpdateTime = System.currentTimeMillis();

        // gesture
        if (!browser.touchHandler.handleTouch(event))  {
            // detector
            browser.gestureDetector.onTouchEvent(event);
        }
        return true;
    }
}
