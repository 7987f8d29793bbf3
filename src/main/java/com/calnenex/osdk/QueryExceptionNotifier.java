/*
 * A Runnable that reports a query failure to the task's callback with error code 10008.
 */
package com.calnenex.osdk;

import com.calnenex.osdk.beans.QueryErr;

/**
 * queryFailed：请求异常（网络）
 */
final class QueryExceptionNotifier implements Runnable {
    private final ReportQueryTask task;

    QueryExceptionNotifier(ReportQueryTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        task.callback.queryFailed(new QueryErr(10008));
    }
}
