/*
 * Send reply that adds nothing to the report getters of ReportResponse.
 */
package com.calnenex.osdk.network.http.response;

/**
 * 发送报告应答：919 已发送未回复，915 已发送已回复
 */
public class SendResponse extends ReportResponse {
    public SendResponse(ResponseHandler handler) {
        super(handler);
    }
}
