/*
 * Runnable that tells the register task's callback registration succeeded by calling registerOk,
 * with no data.
 */
package com.calnenex.osdk;

/**
 * registerOk：注册成功
 */
final class RegisterSuccessTask implements Runnable {
    private final RegisterTask task;

    RegisterSuccessTask(RegisterTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        task.callback.registerOk();
    }
}
