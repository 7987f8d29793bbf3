/*
 * Runnable that tells the register task's callback the registration request failed, with
 * RegisterErr code 10008 and its message from ErrInfo's table.
 */
package com.calnenex.osdk;

import com.calnenex.osdk.beans.RegisterErr;

/**
 * registerFailed：请求异常（网络）
 */
final class RegisterErrorTask implements Runnable {
    private final RegisterTask task;

    RegisterErrorTask(RegisterTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        task.callback.registerFailed(new RegisterErr(10008));
    }
}
