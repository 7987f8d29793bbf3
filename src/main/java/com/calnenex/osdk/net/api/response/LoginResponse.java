/*
 * Login reply. onData copies three strings out of the data object, each "" when its key is
 * missing, and getError wraps the reply code and message in a LoginErr.
 */
package com.calnenex.osdk.net.api.response;

import com.calnenex.osdk.beans.LoginErr;

import org.json.JSONObject;

/**
 * 登录应答
 */
public class LoginResponse extends ApiResponse {
    public String userId;
    public String userState;
    public String stateMessage;

    public LoginResponse(ResponseHandler handler) {
        super(handler);
    }

    @Override
    protected void onData(JSONObject data) {
        userId = data.optString("userId");
        userState = data.optString("userState");
        stateMessage = data.optString("stateMessage");
    }

    public LoginErr getError() {
        return new LoginErr(getErrorCode(), getMsg());
    }
}
