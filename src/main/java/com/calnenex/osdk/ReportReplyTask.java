/*
 * Sends one reply text for a report and delivers the outcome through the main-thread handler. run
 * copies the report id and content into a ReplyRequest and executes it through the client's
 * apiClient. On a 200 status it builds a Report from the response before choosing a notifier, so
 * both the success and the error-918 outcomes carry the reply id, time and content.
 */
package com.calnenex.osdk;

import com.calnenex.osdk.beans.Report;
import com.calnenex.osdk.network.http.request.ReplyRequest;
import com.calnenex.osdk.network.http.response.ReplyResponse;
import com.calnenex.osdk.network.http.response.ResponseHandler;

final class ReportReplyTask implements Runnable {

    final String reportId;
    final String content;
    final EcgOpenApiCallback.ReplyCallback callback;
    final EcgOpenApi client;

    ReportReplyTask(EcgOpenApi client, String reportId, String content, EcgOpenApiCallback.ReplyCallback callback) {
        this.client = client;
        this.reportId = reportId;
        this.content = content;
        this.callback = callback;
    }

    @Override
    public final void run() {
        ReplyRequest request = new ReplyRequest();
        ReplyResponse response = new ReplyResponse(new ResponseHandler());
        request.reportId = reportId;
        request.content = content;
        try {
            client.apiClient.execute(request, response);
            if (response.getStatusCode() == 200) {
                final Report report = new Report();
                report.setReportId(response.getReportId());
                report.setReplyTime(response.getReplyTime());
                report.setReplyContent(response.getReplyContent());
                if (response.isSuccess()) {
                    report.setReportStatus(70005);
                    EcgOpenApi.mainHandler.post(new ReplySuccessNotifier(this, report));
                } else if (response.getErrorCode() == 918) {
                    report.setReportStatus(70006);
                    EcgOpenApi.mainHandler.post(new ReplyError918Notifier(this, report));
                } else {
                    EcgOpenApi.mainHandler.post(new ReplyFailureNotifier(this, response));
                }
            } else {
                EcgOpenApi.mainHandler.post(new ReplyHttpErrorNotifier(this));
            }
        } catch (Exception e) {
            e.printStackTrace();
            EcgOpenApi.mainHandler.post(new ReplyExceptionNotifier(this));
        }
    }
}
