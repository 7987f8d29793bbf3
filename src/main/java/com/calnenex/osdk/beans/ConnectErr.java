/*
 * Error type for device connection failures, adding only a distinct type over ErrInfo.
 */
package com.calnenex.osdk.beans;

/**
 * 设备连接错误
 */
public class ConnectErr extends ErrInfo {
    public ConnectErr(int code) {
        super(code);
    }

    public ConnectErr(int code, String msg) {
        super(code, msg);
    }
}
