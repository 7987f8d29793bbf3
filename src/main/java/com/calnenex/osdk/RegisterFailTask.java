/*
 * Runnable that reports a rejected registration to the register task's callback, building the
 * RegisterErr from the server response.
 */
package com.calnenex.osdk;

import com.calnenex.osdk.beans.RegisterErr;
import com.calnenex.osdk.net.api.response.RegisterResponse;

/**
 * registerFailed：服务器返回码及说明；HTTP 状态码不是 200 时为 10007
 */
final class RegisterFailTask implements Runnable {
    private final RegisterTask task;
    private final RegisterResponse response;

    RegisterFailTask(RegisterTask task, RegisterResponse response) {
        this.task = task;
        this.response = response;
    }

    @Override
    public final void run() {
        // With HTTP status 200 the server's own code and message are passed on; any other status,
        // such as 500, becomes code 10007 with its table message.
        task.callback.registerFailed(response.getStatusCode() == 200
                ? new RegisterErr(response.getErrorCode(), response.getMsg()) : new RegisterErr(10007));
    }
}
