/*
 * Sends its frame as soon as it is constructed. The first reply then records success. Once
 * finish() marks the command done, any later reply leaves it unsuccessful.
 */
package com.c.a.audio;

/**
 * 一条等待应答的命令：创建时即发送，收到应答（类型 16 帧）即成功完成；
 * 超时由调用方 finish，之后迟到的应答不再算数。
 */
final class AudioCommand implements CommandListener {

    private volatile boolean finished = false;
    private volatile boolean success = false;

    AudioCommand(CommandSender sender, long timeoutMs) {
        sender.send();
    }

    @Override
    public void onReply(short value) {
        // This check stops a reply that arrives after finish() from turning a timed-out command
        // into a success.
        if (!finished) {
            success = true;
            finished = true;
        }
    }

    final boolean isFinished() {
        return finished;
    }

    final void finish() {
        finished = true;
    }

    final boolean isSuccess() {
        return success;
    }
}
