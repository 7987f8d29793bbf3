/*
 * Runnable that reports a failed send request to the send task's callback as SendErr code 10008,
 * message from ErrInfo.
 */
package com.calnenex.osdk;

import com.calnenex.osdk.beans.SendErr;

/**
 * sendFailed：请求异常（网络）
 */
final class SendExceptionNotifier implements Runnable {
    private final ReportSendTask task;

    SendExceptionNotifier(ReportSendTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        task.callback.sendFailed(new SendErr(10008));
    }
}
