/*
 * Queries the status of one report and hands the outcome to the main-thread handler. run fills a
 * QueryRequest with the stored report id and executes it through the client's apiClient on
 * whichever thread runs this task. It then posts a success notifier carrying a Report built from
 * the response, a failure notifier with the raw response when the body reports no success, an
 * HTTP-error notifier for a non-200 status, or an exception notifier when the try block throws.
 */
package com.calnenex.osdk;

import com.calnenex.osdk.beans.Report;
import com.calnenex.osdk.network.http.request.QueryRequest;
import com.calnenex.osdk.network.http.response.QueryResponse;
import com.calnenex.osdk.network.http.response.ResponseHandler;

final class ReportQueryTask implements Runnable {
    final String reportId;
    final EcgOpenApiCallback.QueryCallback callback;
    final EcgOpenApi client;

    ReportQueryTask(EcgOpenApi client, String reportId, EcgOpenApiCallback.QueryCallback callback) {
        this.client = client;
        this.reportId = reportId;
        this.callback = callback;
    }

    @Override
    public final void run() {
        QueryRequest request = new QueryRequest();
        QueryResponse response = new QueryResponse(new ResponseHandler());
        request.reportId = reportId;
        try {
            client.apiClient.execute(request, response);
            // Only a 200 status leads to reading isSuccess and the body fields; any other code
            // skips them and reports an HTTP error.
            if (response.getStatusCode() == 200) {
                if (response.isSuccess()) {
                    Report report = new Report();
                    report.setReportId(response.getReportId());
                    report.setReplyTime(response.getReplyTime());
                    report.setReplyContent(response.getReplyContent());
                    // Server status 1, 2 and 3 map to report states 60003, 60004 and 60005; any
                    // other value leaves setReportStatus uncalled, and the report is still posted
                    // as a success.
                    switch (response.getStatus()) {
                        case 1:
                            report.setReportStatus(60003);
                            break;
                        case 2:
                            report.setReportStatus(60004);
                            break;
                        case 3:
                            report.setReportStatus(60005);
                            break;
                    }
                    EcgOpenApi.mainHandler.post(new QuerySuccessNotifier(this, report));
                } else {
                    EcgOpenApi.mainHandler.post(new QueryFailureNotifier(this, response));
                }
            } else {
                EcgOpenApi.mainHandler.post(new QueryHttpErrorNotifier(this));
            }
        } catch (Exception e) {
            e.printStackTrace();
            EcgOpenApi.mainHandler.post(new QueryExceptionNotifier(this));
        }
    }

}
