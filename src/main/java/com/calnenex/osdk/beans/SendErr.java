/*
 * Error type for report sends, over ErrInfo's code and message.
 */
package com.calnenex.osdk.beans;

/**
 * 发送报告错误
 */
public class SendErr extends ErrInfo {
    public SendErr(int code) {
        super(code);
    }

    public SendErr(int code, String msg) {
        super(code, msg);
    }
}
