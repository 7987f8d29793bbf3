/*
 * Runnable that delivers the replied Report to the reply task's callback through replyOk, passing
 * it on without reading or changing it.
 */
package com.calnenex.osdk;

import com.calnenex.osdk.beans.Report;

/**
 * replyOk：回复成功（状态 70005）
 */
final class ReplySuccessNotifier implements Runnable {
    private final ReportReplyTask task;
    private final Report report;

    ReplySuccessNotifier(ReportReplyTask task, Report report) {
        this.task = task;
        this.report = report;
    }

    @Override
    public final void run() {
        task.callback.replyOk(report);
    }
}
