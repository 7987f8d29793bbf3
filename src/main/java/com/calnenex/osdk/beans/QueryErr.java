/*
 * Error type for report queries, over ErrInfo's code and message.
 */
package com.calnenex.osdk.beans;

/**
 * 查询报告错误
 */
public class QueryErr extends ErrInfo {
    public QueryErr(int code) {
        super(code);
    }

    public QueryErr(int code, String msg) {
        super(code, msg);
    }
}
