/*
 * Paces frame drawing on its own thread. start stores the callback and creates a thread running
 * the loop runnable. runFrame performs one paced step: it calls doDrawFrame and onFrameInterval
 * while running is set, updates a measured rate about once a second, and sleeps out the rest of
 * the frame interval. stop only clears the flag and the thread reference. The interval comes from
 * setTargetFps or setFrameInterval.
 */
package com.calnenex.osdk.ecgbrowser;

import java.util.concurrent.atomic.AtomicBoolean;

public final class FrameRateThread {
    float fps = 0f;
    long fpsWindowStart = 0L;
    long frameCount = 0L;
    private long targetFps = 25L;

    /**
     * This is 40 ms for the default 25 fps.
     */
    protected long frameIntervalMs = 1000L / targetFps;

    long lastFrameTime = 0L;

    Thread thread = null;
    AtomicBoolean running = new AtomicBoolean(false);
    String threadName = getClass().getSimpleName();
    FrameCallback callback = null;


    // 执行一帧，统计帧率并休眠到下一帧
    final void runFrame() {
        if (fpsWindowStart == 0L) {
            fpsWindowStart = System.currentTimeMillis();
        }
        if (lastFrameTime == 0L) {
            lastFrameTime = System.currentTimeMillis();
        }
        FrameCallback callback = this.callback;
        if (callback != null) {
            if (running.get()) {
                callback.doDrawFrame();
            }
            if (running.get()) {
                callback.onFrameInterval();
                frameCount += 1L;
            }
            running.get();
        }
        long currentTimeMillis = System.currentTimeMillis();
        long elapsed = currentTimeMillis - fpsWindowStart;
        // The rate over the window is rounded to one decimal; for example, 52 frames in 1040 ms
        // gives 50.0.
        if (elapsed >= 1000L) {
            float seconds = elapsed / 1000.0F;
            float divisor = seconds == 0.0F ? 1.0F : seconds;
            fps = frameCount / divisor;
            fps = Math.round(fps * 10.0F) / 10.0F;
            fpsWindowStart = currentTimeMillis;
            frameCount = 0L;
        }
        long frameTime = currentTimeMillis - lastFrameTime;
        lastFrameTime = currentTimeMillis;
        // lastFrameTime was set after the previous sleep, so frameTime covers only this frame's
        // work. At a 20 ms interval, a 5 ms frame sleeps 15 ms, and a frame of 20 ms or more still
        // sleeps 1 ms.
        long sleepTime = frameTime < frameIntervalMs ? frameIntervalMs - frameTime : 1L;
        try {
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        lastFrameTime = System.currentTimeMillis();
    }

    public final float getFps() {
        return fps;
    }

    public final void setFrameInterval(long frameInterval) {
        this.frameIntervalMs = frameInterval;
    }

    public final void start(FrameCallback callback) {
        if (!running.get()) {
            this.callback = callback;
            running.set(true);

            thread = new Thread(loop, this.threadName);
            thread.start();
        }
    }

    Runnable loop = new PollingTask(this);

    public final long getTargetFps() {
        return targetFps;
    }

    /**
     * Uses integer division: 50 fps gives 20 ms and 60 gives 16 ms, while 0 throws
     * ArithmeticException.
     */
    public final void setTargetFps(int fps) {
        this.targetFps = fps;
        this.frameIntervalMs = 1000 / fps;
    }

    /**
     * Does not join the thread; it only flips the flag that runFrame checks before each callback.
     */
    public final void stop() {
        if (running.get()) {
            thread = null;
            running.set(false);
        }
    }


    public interface FrameCallback {
        void doDrawFrame();

        void onFrameInterval();
    }


}
