/*
 * Runnable that hands the send task's callback a Report through sendOk, so this case reaches the
 * caller as a success, not through sendFailed.
 */
package com.calnenex.osdk;

import com.calnenex.osdk.beans.Report;

/**
 * sendOk：915 已发送已回复（状态 50013）
 */
final class SendError915Notifier implements Runnable {
    private final ReportSendTask task;
    private final Report report;

    SendError915Notifier(ReportSendTask task, Report report) {
        this.task = task;
        this.report = report;
    }

    @Override
    public final void run() {
        task.callback.sendOk(report);
    }
}
