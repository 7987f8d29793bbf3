/*
 * Runnable that reports a failed reply request to the reply task's callback as ReplyErr code
 * 10008, whose message ErrInfo looks up.
 */
package com.calnenex.osdk;

import com.calnenex.osdk.beans.ReplyErr;

/**
 * replyFailed：请求异常（网络）
 */
final class ReplyExceptionNotifier implements Runnable {
    private final ReportReplyTask task;

    ReplyExceptionNotifier(ReportReplyTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        task.callback.replyFailed(new ReplyErr(10008));
    }
}
