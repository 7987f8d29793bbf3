/*
 * Runnable that forwards a server-rejected reply to the reply task's callback.
 */
package com.calnenex.osdk;

import com.calnenex.osdk.beans.ReplyErr;
import com.calnenex.osdk.network.http.response.ReplyResponse;

/**
 * replyFailed：服务器返回码及说明
 */
final class ReplyFailureNotifier implements Runnable {
    private final ReportReplyTask task;
    private final ReplyResponse response;

    ReplyFailureNotifier(ReportReplyTask task, ReplyResponse response) {
        this.task = task;
        this.response = response;
    }

    @Override
    public final void run() {
        // The server's code and message go into the ReplyErr as given, so ErrInfo's message table
        // is not used here.
        task.callback.replyFailed(new ReplyErr(response.getErrorCode(), response.getMsg()));
    }
}
