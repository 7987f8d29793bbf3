/*
 * Turns the automatic-login result into one broadcast sent through the stored context. Receivers
 * of the login action learn the outcome without holding this callback.
 */
package com.calnenex.osdk;

import android.content.Context;
import android.content.Intent;

import com.calnenex.osdk.beans.LoginErr;

/**
 * 初始化时自动登录的回调：结果以广播 {@link EcgOpenApiHelper#ECG_LOGIN_MESSAGE} 发出，
 * 附带 code（0 为登录成功）和 msg
 */
final class AutoLoginCallback implements EcgOpenApiCallback.LoginCallback {
    private final Context context;

    AutoLoginCallback(Context context) {
        this.context = context;
    }

    @Override
    public void loginOk() {
        send(0, "登录成功");
    }

    @Override
    public void loginFailed(LoginErr err) {
        // A failure passes the error's own code and message through unchanged.
        send(err.getCode(), err.getMsg());
    }

    private void send(int code, String msg) {
        Intent intent = new Intent(EcgOpenApiHelper.ECG_LOGIN_MESSAGE);
        intent.putExtra("code", code);
        intent.putExtra("msg", msg);
        context.sendBroadcast(intent);
    }
}
