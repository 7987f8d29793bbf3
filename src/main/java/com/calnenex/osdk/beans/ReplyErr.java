/*
 * Error type for report replies, over ErrInfo's code and message.
 */
package com.calnenex.osdk.beans;

/**
 * 回复报告错误
 */
public class ReplyErr extends ErrInfo {
    public ReplyErr(int code) {
        super(code);
    }

    public ReplyErr(int code, String msg) {
        super(code, msg);
    }
}
