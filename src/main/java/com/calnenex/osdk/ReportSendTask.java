/*
 * Uploads one ECG file with its recording and patient details and reports the result on the
 * main-thread handler. The constructor only stores the values; run copies them into a SendRequest,
 * adds the device id read from the client's sessionStore at that moment, and executes it through
 * the client's apiClient. A 200 status produces a Report whose state depends on the body: success
 * gives 50011, error code 919 gives 50012 and 915 gives 50013, each with its own notifier. Other
 * error codes post the raw response to a failure notifier, non-200 statuses post an HTTP-error
 * notifier, and any exception is printed and posted as an exception notifier.
 */
package com.calnenex.osdk;

import com.calnenex.osdk.beans.Report;
import com.calnenex.osdk.network.http.request.SendRequest;
import com.calnenex.osdk.network.http.response.ResponseHandler;
import com.calnenex.osdk.network.http.response.SendResponse;

import java.io.File;

final class ReportSendTask implements Runnable {

    final File file;
    final String startTime;
    final String duration;
    final String md5;
    final String deviceSn;
    final boolean test;
    final String name;
    final String age;
    final String sex;
    final String remark;
    final EcgOpenApiCallback.SendCallback callback;
    final EcgOpenApi client;

    ReportSendTask(EcgOpenApi client, File file, String startTime, String duration, String md5, String deviceSn, boolean test, String name, String age, String sex, String remark, EcgOpenApiCallback.SendCallback callback) {
        this.client = client;
        this.file = file;
        this.startTime = startTime;
        this.duration = duration;
        this.md5 = md5;
        this.deviceSn = deviceSn;
        this.test = test;
        this.name = name;
        this.age = age;
        this.sex = sex;
        this.remark = remark;
        this.callback = callback;
    }

    @Override
    public final void run() {
        final SendResponse response = new SendResponse(new ResponseHandler());
        SendRequest request = new SendRequest();
        request.ecgFile = this.file;
        // The device id is read from the session store when the task runs, not when it is built,
        // so a change between construction and run is picked up.
        request.deviceId = this.client.sessionStore.getDeviceId();
        request.startTime = this.startTime;
        request.duration = this.duration;
        request.md5 = this.md5;
        request.deviceSn = this.deviceSn;
        request.test = this.test;
        request.name = this.name;
        request.age = this.age;
        request.sex = this.sex;
        request.remark = this.remark;

        try {
            client.apiClient.execute(request, response);
            if (response.getStatusCode() == 200) {
                // The report is filled before the body is checked, so every posted Report carries
                // the response's id, reply time and content.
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
