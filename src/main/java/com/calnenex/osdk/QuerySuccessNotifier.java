/*
 * Runnable that hands the query task's callback a successful result, passing the fetched Report
 * unchanged to queryOk when it runs.
 */
package com.calnenex.osdk;

import com.calnenex.osdk.beans.Report;

/**
 * queryOk：报告及其状态（60003 未回复，60004 已回复，60005 已过期）
 */
final class QuerySuccessNotifier implements Runnable {
    private final ReportQueryTask task;
    private final Report report;

    QuerySuccessNotifier(ReportQueryTask task, Report report) {
        this.task = task;
        this.report = report;
    }

    @Override
    public final void run() {
        task.callback.queryOk(report);
    }
}
