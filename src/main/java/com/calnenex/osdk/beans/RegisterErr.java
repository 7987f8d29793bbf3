/*
 * Error type for registration failures, adding only a distinct type over ErrInfo.
 */
package com.calnenex.osdk.beans;

/**
 * 注册错误
 */
public class RegisterErr extends ErrInfo {
    public RegisterErr(int code) {
        super(code);
    }

    public RegisterErr(int code, String msg) {
        super(code, msg);
    }
}
