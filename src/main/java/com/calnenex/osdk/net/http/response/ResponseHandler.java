package com.calnenex.osdk.net.http.response;

/**
 * 记录上传应答的读取，同 {@link com.calnenex.osdk.net.api.response.ResponseHandler}
 */
public class ResponseHandler extends com.calnenex.osdk.net.api.response.ResponseHandler {
}
