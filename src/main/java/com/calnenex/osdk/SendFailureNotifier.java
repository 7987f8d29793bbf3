/*
 * Runnable that forwards a server-rejected send to the send task's callback.
 */
package com.calnenex.osdk;

import com.calnenex.osdk.beans.SendErr;
import com.calnenex.osdk.network.http.response.SendResponse;

/**
 * sendFailed：服务器返回码及说明
 */
final class SendFailureNotifier implements Runnable {
    private final ReportSendTask task;
    private final SendResponse response;

    SendFailureNotifier(ReportSendTask task, SendResponse response) {
        this.task = task;
        this.response = response;
    }

    @Override
    public final void run() {
        // Code and message come straight from the response, so ErrInfo's message table is not used
        // here.
        task.callback.sendFailed(new SendErr(response.getErrorCode(), response.getMsg()));
    }
}
