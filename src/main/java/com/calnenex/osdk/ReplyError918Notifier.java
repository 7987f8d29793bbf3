/*
 * Runnable that hands the reply task's callback a Report through replyOk, so this case reaches the
 * caller as a success rather than through replyFailed.
 */
package com.calnenex.osdk;

import com.calnenex.osdk.beans.Report;

/**
 * replyOk：918 此报告已被回复（状态 70006）
 */
final class ReplyError918Notifier implements Runnable {
    private final ReportReplyTask task;
    private final Report report;

    ReplyError918Notifier(ReportReplyTask task, Report report) {
        this.task = task;
        this.report = report;
    }

    @Override
    public final void run() {
        task.callback.replyOk(report);
    }
}
