package com.calnenex.osdk.network.http.response;

/**
 * 报告类应答的读取，同 {@link com.calnenex.osdk.net.api.response.ResponseHandler}
 */
public class ResponseHandler extends com.calnenex.osdk.net.api.response.ResponseHandler {
}
