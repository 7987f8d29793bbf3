/*
 * Runnable that gives the send task's callback a SendErr of code 10007, whose message is looked up
 * in ErrInfo's table.
 */
package com.calnenex.osdk;

import com.calnenex.osdk.beans.SendErr;

/**
 * sendFailed：服务器 HTTP 状态码不是 200
 */
final class SendHttpErrorNotifier implements Runnable {
    private final ReportSendTask task;

    SendHttpErrorNotifier(ReportSendTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        task.callback.sendFailed(new SendErr(10007));
    }
}
