/*
 * Runnable that passes a Report to the send task's callback via sendOk, so this code is treated as
 * a successful send, not a failure.
 */
package com.calnenex.osdk;

import com.calnenex.osdk.beans.Report;

/**
 * sendOk：919 已发送未回复（状态 50012）
 */
final class SendError919Notifier implements Runnable {
    private final ReportSendTask task;
    private final Report report;

    SendError919Notifier(ReportSendTask task, Report report) {
        this.task = task;
        this.report = report;
    }

    @Override
    public final void run() {
        task.callback.sendOk(report);
    }
}
