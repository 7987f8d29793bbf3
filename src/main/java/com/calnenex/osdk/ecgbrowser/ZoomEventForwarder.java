/*
 * Turns each zoom callback that touch handling receives through touchHandler into the matching
 * EcgEvent posted on the browser's queue. The zoom is therefore carried out later, when
 * checkOnDrawing dispatches the event to the browser's zoomController, rather than during the
 * touch call itself.
 */
package com.calnenex.osdk.ecgbrowser;

final class ZoomEventForwarder implements ZoomListener {
    final RealTimeEcgBrowser browser;

    ZoomEventForwarder(RealTimeEcgBrowser browser) {
        this.browser = browser;
    }

    @Override
    public final void zoomOutXY() {
        browser.postEvent(RealTimeEcgBrowser.EcgEvent.EVENT_ID_ZOOM_OUT_XY);
    }

    @Override
    public final void zoomInXY() {
        browser.postEvent(RealTimeEcgBrowser.EcgEvent.EVENT_ID_ZOOM_IN_XY);
    }

    @Override
    public final void zoomInX() {
        browser.postEvent(RealTimeEcgBrowser.EcgEvent.EVENT_ID_ZOOM_IN_X);
    }

    @Override
    public final void zoomInY() {
        browser.postEvent(RealTimeEcgBrowser.EcgEvent.EVENT_ID_ZOOM_IN_Y);
    }

    @Override
    public final void zoomOutX() {
        browser.postEvent(RealTimeEcgBrowser.EcgEvent.EVENT_ID_ZOOM_OUT_X);
    }

    @Override
    public final void zoomOutY() {
        browser.postEvent(RealTimeEcgBrowser.EcgEvent.EVENT_ID_ZOOM_OUT_Y);
    }
}
