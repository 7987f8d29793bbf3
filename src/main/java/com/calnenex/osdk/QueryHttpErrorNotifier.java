/*
 * A Runnable that reports a query whose HTTP status was not 200 to the task's callback as error
 * code 10007.
 */
package com.calnenex.osdk;

import com.calnenex.osdk.beans.QueryErr;

/**
 * queryFailed：服务器 HTTP 状态码不是 200
 */
final class QueryHttpErrorNotifier implements Runnable {
    private final ReportQueryTask task;

    QueryHttpErrorNotifier(ReportQueryTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        task.callback.queryFailed(new QueryErr(10007));
    }
}
