/*
 * Report reply request. getParams copies reportId and content into the map on every call, and a
 * field left null is not sent.
 */
package com.calnenex.osdk.network.http.request;

import com.calnenex.osdk.net.api.request.ApiRequest;

import java.util.Map;

/**
 * 回复报告请求
 */
public class ReplyRequest extends ApiRequest {
    public String reportId;
    public String content;

    public ReplyRequest() {
        super("/report/reply");
    }

    @Override
    public Map<String, String> getParams() {
        params.put("reportId", reportId);
        params.put("content", content);
        return params;
    }
}
