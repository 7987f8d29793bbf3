/*
 * Report query request. getParams puts the current reportId on every call, so a later change to it
 * is sent.
 */
package com.calnenex.osdk.network.http.request;

import com.calnenex.osdk.net.api.request.ApiRequest;

import java.util.Map;

/**
 * 查询报告请求
 */
public class QueryRequest extends ApiRequest {
    public String reportId;

    public QueryRequest() {
        super("/report/query");
    }

    @Override
    public Map<String, String> getParams() {
        params.put("reportId", reportId);
        return params;
    }
}
