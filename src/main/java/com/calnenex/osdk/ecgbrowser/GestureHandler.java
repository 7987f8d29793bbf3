package com.calnenex.osdk.ecgbrowser;

import android.view.MotionEvent;

/**
 * Two-finger pinch: each time the fingers' horizontal or vertical distance has grown or shrunk by
 * a quarter, one zoom step goes to zoomListener (X for the speed, Y for the gain, XY when both
 * changed the same way). Other touches are left to the GestureDetector.
 */
final class GestureHandler {
    /**
     * One step needs a change of a quarter of the starting finger distance.
     */
    private static final float STEP = 0.25f;
    /**
     * Floor for close fingers. Spans 60 and 80 give hypot 100 and a threshold of 25 px; spans 30
     * and 40 give 12.5, raised to 20 px.
     */
    private static final float MIN_STEP_PX = 20f;
    ZoomListener zoomListener;
    private boolean pinching = false;
    private float startSpanX;
    private float startSpanY;

    boolean handleTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture ends any earlier pinch. Returning false leaves the down to the
                // GestureDetector.
                pinching = false;
                return false;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a pinch; a third leaves the starting spans
                // unchanged.
                if (event.getPointerCount() == 2) {
                    pinching = true;
                    startSpanX = spanX(event);
                    startSpanY = spanY(event);
                }
                return pinching;

            case MotionEvent.ACTION_MOVE:
                // The pointer-count check keeps getX(1) from reading a lifted finger.
                if (pinching && event.getPointerCount() >= 2) {
                    zoom(spanX(event), spanY(event));
                }
                return pinching;

            case MotionEvent.ACTION_POINTER_UP:
                // After one finger lifts, the gesture stays consumed until ACTION_UP, so the
                // remaining finger is not taken as a drag.
                return pinching;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean consumed = pinching;
                pinching = false;
                return consumed;

            default:
                return pinching;
        }
    }

    private void zoom(float spanX, float spanY) {
        // Both axes share one threshold, taken from the starting diagonal rather than from each
        // axis's own span.
        float threshold = Math.max(MIN_STEP_PX, STEP * (float) Math.hypot(startSpanX, startSpanY));
        float dx = spanX - startSpanX;
        float dy = spanY - startSpanY;
        boolean x = Math.abs(dx) >= threshold;
        boolean y = Math.abs(dy) >= threshold;
        ZoomListener listener = zoomListener;
        if ((!x && !y) || listener == null) {
            return;
        }
        // XY only when both axes passed and moved the same way. Opposite moves go to the axis that
        // changed more.
        if (x && y && (dx > 0) == (dy > 0)) {
            if (dx > 0) listener.zoomInXY(); else listener.zoomOutXY();
        } else if (Math.abs(dx) >= Math.abs(dy)) {
            if (dx > 0) listener.zoomInX(); else listener.zoomOutX();
        } else {
            if (dy > 0) listener.zoomInY(); else listener.zoomOutY();
        }
        // The next step counts from here.
        startSpanX = spanX;
        startSpanY = spanY;
    }

    private static float spanX(MotionEvent event) {
        return Math.abs(event.getX(0) - event.getX(1));
    }

    private static float spanY(MotionEvent event) {
        return Math.abs(event.getY(0) - event.getY(1));
    }
}
