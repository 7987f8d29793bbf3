/*
 * Runnable that registers a new user on the worker thread started by EcgOpenApi.register, sending
 * the owner's app credentials, the digested password and the encoded phone number. The outcome is
 * posted to EcgOpenApi.mainHandler as RegisterSuccessTask, RegisterFailTask or RegisterErrorTask,
 * so that work runs on the main thread rather than this one.
 */
package com.calnenex.osdk;

import com.calnenex.osdk.beans.RegisterInfo;
import com.calnenex.osdk.net.api.request.RegisterRequest;
import com.calnenex.osdk.net.api.response.RegisterResponse;
import com.calnenex.osdk.net.api.response.ResponseHandler;
import com.calnenex.osdk.util.CodecUtils;
import com.calnenex.osdk.util.PhoneUtils;

final class RegisterTask implements Runnable {
    final EcgOpenApi owner;
    final RegisterInfo info;
    final EcgOpenApiCallback.RegisterCallback callback;

    RegisterTask(EcgOpenApi ecgOpenApi, RegisterInfo registerInfo,
                 EcgOpenApiCallback.RegisterCallback registerCallback) {
        this.owner = ecgOpenApi;
        this.info = registerInfo;
        this.callback = registerCallback;
    }

    @Override
    public final void run() {

        // Overwrites the phone on the caller's RegisterInfo with its encoded form, or with "" when
        // it is null.
        info.phone = info.phone == null ?
                "" : PhoneUtils.encode(info.phone);

        RegisterResponse registerResponse = new RegisterResponse(
                new ResponseHandler());

        RegisterRequest registerRequest = new RegisterRequest();
        registerRequest.setRegisterParams(owner.appId, owner.appSecret, owner.packageName,
                info.userName, CodecUtils.digest(info.password),
                info.sex, info.age + "", info.phone, info.email);

        try {
            owner.apiClient.execute(registerRequest,
                    registerResponse);
            // Only isSuccess is checked, with no separate HTTP status test; any exception from
            // execute goes to the error task.
            if (registerResponse.isSuccess()) {
                // 注册成功
                EcgOpenApi.mainHandler.post(new RegisterSuccessTask(this));
            } else {
                // 注册失败
                EcgOpenApi.mainHandler.post(new RegisterFailTask(this, registerResponse));
            }
        } catch (Exception e) {
            e.printStackTrace();
            EcgOpenApi.mainHandler.post(new RegisterErrorTask(this));
        }
    }
}
