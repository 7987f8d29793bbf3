package com.calnenex.osdk.ecgbrowser;

/**
 * 在所属线程运行期间循环触发帧处理，结束后清除其回调。
 */
final class PollingTask implements Runnable {
    final FrameRateThread frameRateThread;

    PollingTask(FrameRateThread frameRateThread) {
        this.frameRateThread = frameRateThread;
    }

    @Override
    public final void run() {
        // Loops until the thread's running flag is cleared, calling runFrame on each pass with no
        // wait in between.
        while (frameRateThread.running.get()) {
            frameRateThread.runFrame();
        }
        // The callback is cleared only after the loop has ended, so no tick can run after it is
        // dropped.
        frameRateThread.callback = null;
    }
}
