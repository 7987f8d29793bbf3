/*
 * Report query reply. getStatus reads "status" from the data object and returns 0 when it is
 * absent.
 */
package com.calnenex.osdk.network.http.response;

/**
 * 查询报告应答
 */
public class QueryResponse extends ReportResponse {
    public QueryResponse(ResponseHandler handler) {
        super(handler);
    }

    /**
     * @return 1 已发送未回复，2 已回复，3 已过期
     */
    public int getStatus() {
        return data.optInt("status");
    }
}
