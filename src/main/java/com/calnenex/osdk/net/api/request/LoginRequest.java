/*
 * Login request. setLoginParams puts five fields into the map in the order they are sent, and
 * calling it again replaces each value under the same key.
 */
package com.calnenex.osdk.net.api.request;

/**
 * 登录请求
 */
public class LoginRequest extends ApiRequest {
    public LoginRequest() {
        super("/user/login");
    }

    public void setLoginParams(String userName, String password, String appId, String appSecret, String packageName) {
        params.put("userName", userName);
        params.put("password", password);
        params.put("appId", appId);
        params.put("appSecret", appSecret);
        params.put("packageName", packageName);
    }
}
