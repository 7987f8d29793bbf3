/*
 * Runnable that delivers the sent Report to the send task's callback through sendOk, passing it on
 * without reading or changing it.
 */
package com.calnenex.osdk;

import com.calnenex.osdk.beans.Report;

/**
 * sendOk：发送成功（状态 50011）
 */
final class SendSuccessNotifier implements Runnable {
    private final ReportSendTask task;
    private final Report report;

    SendSuccessNotifier(ReportSendTask task, Report report) {
        this.task = task;
        this.report = report;
    }

    @Override
    public final void run() {
        task.callback.sendOk(report);
    }
}
