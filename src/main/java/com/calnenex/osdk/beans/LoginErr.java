/*
 * Error type for login failures, over ErrInfo's code and message.
 */
package com.calnenex.osdk.beans;

/**
 * 登录错误
 */
public class LoginErr extends ErrInfo {
    public LoginErr(int code) {
        super(code);
    }

    public LoginErr(int code, String msg) {
        super(code, msg);
    }
}
