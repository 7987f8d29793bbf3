/*
 * Registration reply with nothing beyond the base status, code and message.
 */
package com.calnenex.osdk.net.api.response;

/**
 * 注册应答
 */
public class RegisterResponse extends ApiResponse {
    public RegisterResponse(ResponseHandler handler) {
        super(handler);
    }
}
