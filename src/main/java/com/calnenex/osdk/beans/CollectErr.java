/*
 * Error type for record failures, adding only a distinct type over ErrInfo.
 */
package com.calnenex.osdk.beans;

/**
 * 记录错误
 */
public class CollectErr extends ErrInfo {
    public CollectErr(int code) {
        super(code);
    }

    public CollectErr(int code, String msg) {
        super(code, msg);
    }
}
