package com.calnenex.osdk.ecgbrowser;

/**
 * Each frame checks the view's data structures first, so drawFrame never meets a buffer not yet
 * made, then draws onto the surface.
 */
final class SurfaceFrameCallback implements FrameRateThread.FrameCallback {
    final BaseEcgSurfaceView view;

    SurfaceFrameCallback(BaseEcgSurfaceView view) {
        this.view = view;
    }

    @Override
    public final void doDrawFrame() {
        // Must come before doDrawFrame, which expects the buffers to exist.
        view.checkOnDrawing();
        view.doDrawFrame();
    }

    @Override
    public final void onFrameInterval() {
    }
}
