package com.c.a.audio;

/**
 * 耳机插拔事件延时检查任务。
 * 后台运行，当有累计事件且超过指定时间无新事件时，触发回调并重置计数。
 *
 * <p>使用延迟（{@code checkIntervalMs}）是为了合并短时间内的重复广播。
 * 该线程每 500ms 检查一次。</p>
 */
final class HeadsetCheckTask implements Runnable {

    final HeadsetMonitor monitor;

    HeadsetCheckTask(HeadsetMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        monitor.threadFinished = false;
        while (monitor.keepChecking()) {
            // The count is read first: the events it counts have set the flags and time read after.
            int pending = monitor.pendingChecks;
            long elapsed = System.currentTimeMillis() - monitor.lastEventTime;
            // The callback fires only after more than checkIntervalMs with no new event. It
            // reports the latest flags, not each event.
            if (elapsed > monitor.checkIntervalMs && pending > 0) {
                if (monitor.listener != null) {
                    // The callback runs on this thread, so startAudio and stop run here too.
                    monitor.listener.onHeadsetStateChanged(monitor.headsetPresent, monitor.micPresent);
                }
                // Only the events counted before the callback are taken off; one that came during
                // it is reported on a later pass.
                synchronized (monitor) {
                    monitor.pendingChecks -= pending;
                }
            }
            try {
                // Checks run every 500 ms, so a callback comes between about 1.0 s and 1.5 s after
                // the last event.
                Thread.sleep(500l);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
