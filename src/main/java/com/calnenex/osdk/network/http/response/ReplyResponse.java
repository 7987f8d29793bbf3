/*
 * Report reply result that uses only the getters inherited from ReportResponse.
 */
package com.calnenex.osdk.network.http.response;

/**
 * 回复报告应答：918 已回复过
 */
public class ReplyResponse extends ReportResponse {
    public ReplyResponse(ResponseHandler handler) {
        super(handler);
    }
}
