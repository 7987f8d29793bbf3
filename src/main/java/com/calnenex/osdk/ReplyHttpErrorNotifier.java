/*
 * Runnable that gives the reply task's callback a ReplyErr of code 10007, its message taken from
 * ErrInfo's table.
 */
package com.calnenex.osdk;

import com.calnenex.osdk.beans.ReplyErr;

/**
 * replyFailed：服务器 HTTP 状态码不是 200
 */
final class ReplyHttpErrorNotifier implements Runnable {
    private final ReportReplyTask task;

    ReplyHttpErrorNotifier(ReportReplyTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        task.callback.replyFailed(new ReplyErr(10007));
    }
}
