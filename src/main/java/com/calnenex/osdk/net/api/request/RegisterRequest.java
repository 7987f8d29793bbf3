/*
 * Registration request. setRegisterParams puts nine fields into the map in the order they are
 * sent. A null argument still creates its key, but the client skips null values, so that field is
 * simply not sent.
 */
package com.calnenex.osdk.net.api.request;

/**
 * 注册请求
 */
public class RegisterRequest extends ApiRequest {
    public RegisterRequest() {
        super("/user/register");
    }

    public void setRegisterParams(String appId, String appSecret, String packageName, String userName, String password,
                                  String sex, String age, String phone, String email) {
        params.put("appId", appId);
        params.put("appSecret", appSecret);
        params.put("packageName", packageName);
        params.put("userName", userName);
        params.put("password", password);
        params.put("sex", sex);
        params.put("age", age);
        params.put("phone", phone);
        params.put("email", email);
    }
}
