/*
 * A Runnable that reports a query the server refused. It passes on the response's error code and
 * message, reading the response only when it runs.
 */
package com.calnenex.osdk;

import com.calnenex.osdk.beans.QueryErr;
import com.calnenex.osdk.network.http.response.QueryResponse;

/**
 * queryFailed：服务器返回码及说明
 */
final class QueryFailureNotifier implements Runnable {
    private final ReportQueryTask task;
    private final QueryResponse response;

    QueryFailureNotifier(ReportQueryTask task, QueryResponse response) {
        this.task = task;
        this.response = response;
    }

    @Override
    public final void run() {
        task.callback.queryFailed(new QueryErr(response.getErrorCode(), response.getMsg()));
    }
}
