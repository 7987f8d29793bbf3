/*
 * Base for report replies. Each getter reads its key from the data object with optString, so a
 * missing key gives "" and replyTime is returned as text.
 */
package com.calnenex.osdk.network.http.response;

import com.calnenex.osdk.net.api.response.ApiResponse;

/**
 * 带报告数据的应答：报告id、回复时间（秒）和回复内容
 */
public abstract class ReportResponse extends ApiResponse {
    protected ReportResponse(ResponseHandler handler) {
        super(handler);
    }

    public String getReportId() {
        return data.optString("reportId");
    }

    public String getReplyTime() {
        return data.optString("replyTime");
    }

    public String getReplyContent() {
        return data.optString("replyContent");
    }
}
