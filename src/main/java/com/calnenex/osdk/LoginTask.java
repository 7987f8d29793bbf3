/*
 * Runnable that performs one login request on the worker thread started by EcgOpenApi.doLogin and
 * calls the given callback on that same thread. It sends the digested password with the owner's
 * app credentials and package name. An HTTP 200 with a success body marks the owner logged in and
 * saves the session, while a rejected body logs out and clears it. A non-200 status or any
 * exception leaves the login state as it was and fails with 10007 or 10008, except that an
 * auto-login then succeeds if the cached user matches and is active.
 */
package com.calnenex.osdk;

import com.calnenex.osdk.beans.LoginErr;
import com.calnenex.osdk.net.api.request.LoginRequest;
import com.calnenex.osdk.net.api.response.LoginResponse;
import com.calnenex.osdk.net.api.response.ResponseHandler;
import com.calnenex.osdk.util.CodecUtils;

final class LoginTask implements Runnable {
    final EcgOpenApi owner;
    final String userName;
    final String password;
    final EcgOpenApiCallback.LoginCallback callback;
    final boolean autoLogin;

    LoginTask(EcgOpenApi ecgOpenApi, String userName, String password, EcgOpenApiCallback.LoginCallback cb,
              boolean autoLogin) {
        this.owner = ecgOpenApi;
        this.userName = userName;
        this.password = password;
        this.callback = cb;
        this.autoLogin = autoLogin;
    }

    @Override
    public final void run() {

        LoginRequest loginRequest = new LoginRequest();
        // Only the digest of the password is sent.
        loginRequest.setLoginParams(userName, CodecUtils.digest(password),
                owner.appId, owner.appSecret, owner.packageName);
        LoginResponse loginResponse = new LoginResponse(
                new ResponseHandler());
        try {
            owner.apiClient.execute(loginRequest, loginResponse);
            if (loginResponse.getStatusCode() == 200) {
                // On success the undigested password is saved with the server's user id, state and
                // message, since init later feeds it back through doLogin, which digests it again.
                if (loginResponse.isSuccess()) {
                    // 登录成功
                    owner.loggedIn.set(true);

                    // 保存登录信息
                    owner.sessionStore.saveLogin(userName, password,
                            loginResponse.userId,
                            loginResponse.userState,
                            loginResponse.stateMessage);

                    // 登录回调
                    callback.loginOk();
                } else {
                    // 登录失败
                    owner.loggedIn.set(false);
                    owner.sessionStore.clear();
                    callback.loginFailed(
                            loginResponse.getError());
                }
            } else {
                // Http Status != 200
                if (autoLogin) {
                    // Server unreachable or erroring: auto-login falls back to the cached user's
                    // state, a manual login fails.
                    if (EcgOpenApi.isCachedUserActiveStatic(owner, userName)) {
                        callback.loginOk();
                    } else {
                        callback.loginFailed(new LoginErr(10007));
                    }
                } else {
                    // 登录失败
                    callback.loginFailed(new LoginErr(
                            10007));
                }
            }
        } catch (Exception e) {
            // Any failure in execute or response handling, network errors included, is treated
            // like being offline.
            e.printStackTrace();
            if (autoLogin) {
                if (EcgOpenApi.isCachedUserActiveStatic(owner, userName)) {
                    callback.loginOk();
                } else {
                    callback.loginFailed(new LoginErr(10008));
                }
            } else {
                // 登录失败
                callback.loginFailed(new LoginErr(
                        10008));
            }
        }
    }
}
