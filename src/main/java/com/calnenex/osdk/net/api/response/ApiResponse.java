/*
 * Base for service replies, filled in by ResponseHandler through package access: status, code,
 * message and data, followed by a call to onData. code starts at -1, so isSuccess stays false when
 * the HTTP status was not 200 and no body was parsed.
 */
package com.calnenex.osdk.net.api.response;

import org.json.JSONObject;

/**
 * 云服务应答：HTTP 状态码，业务返回码（200 为成功）、说明和数据
 */
public abstract class ApiResponse {
    private final ResponseHandler handler;
    int statusCode;
    int code = -1;
    String msg;
    /**
     * Starts as an empty object, so opt-style getters give defaults instead of failing when no
     * data arrived.
     */
    protected JSONObject data = new JSONObject();

    protected ApiResponse(ResponseHandler handler) {
        this.handler = handler;
    }

    public ResponseHandler getHandler() {
        return handler;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return code == 200;
    }

    public int getErrorCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * 应答数据读入后调用
     */
    protected void onData(JSONObject data) {
    }
}
