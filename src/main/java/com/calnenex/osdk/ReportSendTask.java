package com.calnenex.osdk;

import com.calnenex.osdk.beans.Report;
import com.calnenex.osdk.network.http.request.SendRequest;
import com.calnenex.osdk.network.http.response.ResponseHandler;
import com.calnenex.osdk.network.http.response.SendResponse;

import java.io.File;

/**
 * Runs one report upload off the main thread and reports exactly one outcome to the callback by
 * posting a notifier to EcgOpenApi.mainHandler.
 */
final class ReportSendTask implements Runnable {

    final File file;
    final String reportName;
    final String contact;
    final String description;
    final String phone;
    final boolean anonymous;
    final String attachmentUrl;
    final String attachmentName;
    final String extraInfo;
    final String extraTag;
    final EcgOpenApiCallback.SendCallback callback;
    final EcgOpenApi client;

    ReportSendTask(EcgOpenApi client, File file, String reportName, String contact, String description, String phone, boolean anonymous, String attachmentUrl, String attachmentName, String extraInfo, String extraTag, EcgOpenApiCallback.SendCallback callback) {
        this.client = client;
        this.file = file;
        this.reportName = reportName;
        this.contact = contact;
        this.description = description;
        this.phone = phone;
        this.anonymous = anonymous;
        this.attachmentUrl = attachmentUrl;
        this.attachmentName = attachmentName;
        this.extraInfo = extraInfo;
        this.extraTag = extraTag;
        this.callback = callback;
    }

    @Override
    public final void run() {
        final SendResponse response = new SendResponse(new ResponseHandler());
        SendRequest request = new SendRequest();
        request.ecgFile = this.file;
        // The device id is read when the task runs, not when it is built, so it reflects the
        // session store at send time.
        request.deviceId = this.client.sessionStore.getDeviceId();
        request.reportName = this.reportName;
        request.contact = this.contact;
        request.description = this.description;
        request.phone = this.phone;
        request.anonymous = this.anonymous;
        request.attachmentUrl = this.attachmentUrl;
        request.attachmentName = this.attachmentName;
        request.extraInfo = this.extraInfo;
        request.extraTag = this.extraTag;

        try {
            client.apiClient.execute(request, response);
            // Only HTTP 200 is parsed for business results; any other status posts the HTTP-error
            // notifier with no report.
            if (response.getStatusCode() == 200) {
                // The report is filled before the success check because the 919 and 915 branches
                // also hand a report to their notifiers.
                final Report report = new Report();
                report.setReportId(response.getReportId());
                report.setReplyTime(response.getReplyTime());
                report.setReplyContent(response.getReplyContent());
                if (response.isSuccess()) {
                    report.setReportStatus(50011);
                    EcgOpenApi.mainHandler.post(new SendSuccessNotifier(this, report));
                } else if (response.getErrorCode() == 919) {
                    report.setReportStatus(50012);
                    EcgOpenApi.mainHandler.post(new SendError919Notifier(this, report));
                } else if (response.getErrorCode() == 915) {
                    report.setReportStatus(50013);
                    EcgOpenApi.mainHandler.post(new SendError915Notifier(this, report));
                } else {
                    EcgOpenApi.mainHandler.post(new SendFailureNotifier(this, response));
                }
            } else {
                EcgOpenApi.mainHandler.post(new SendHttpErrorNotifier(this));
            }
        } catch (Exception e) {
            e.printStackTrace();
            EcgOpenApi.mainHandler.post(new SendExceptionNotifier(this));
        }
    }
}
