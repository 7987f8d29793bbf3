/*
 * Error value holding a numeric code and a message; the one-argument constructor fills the message
 * from a static code table, and the Err types in this package extend it without adding fields.
 */
package com.calnenex.osdk.beans;

import android.util.SparseArray;

/**
 * 错误信息：返回码及其说明；只给返回码时说明取自返回码表
 */
public class ErrInfo {
    /**
     * Shared code-to-message table, filled once when the class loads; SparseArray maps int keys
     * without boxing them.
     */
    private static final SparseArray<String> MESSAGES = new SparseArray<String>();

    static {
        MESSAGES.put(10001, "OSDK未初始化");
        MESSAGES.put(10002, "参数不合法");
        MESSAGES.put(10007, "服务器响应异常");
        MESSAGES.put(10008, "网络异常");
        MESSAGES.put(10009, "用户未登录");
        MESSAGES.put(10011, "程序异常");
        MESSAGES.put(10012, "用户无效");
        MESSAGES.put(20003, "没有设备连接");
        MESSAGES.put(20004, "还没有收到心电数据");
        MESSAGES.put(20005, "已有记录在运行");
        MESSAGES.put(30011, "用户名为空或长度超过32位");
        MESSAGES.put(30012, "密码为空或长度超过32位");
        MESSAGES.put(30013, "年龄必须在0-120范围之内");
        MESSAGES.put(30014, "性别只能是 男（1） 或 女（2）");
        MESSAGES.put(30015, "手机号格式不对");
        MESSAGES.put(30016, "email格式不对 或 长度超过32位");
        MESSAGES.put(50001, "年龄、性别或姓名为空");
        MESSAGES.put(50002, "心电数据文件不存在");
        MESSAGES.put(50003, "读取心电数据文件失败");
        MESSAGES.put(50004, "获取心电数据文件摘要失败");
        MESSAGES.put(50005, "心电数据文件头错误");
        MESSAGES.put(50006, "心电数据超过60秒，请再测一次");
        MESSAGES.put(60001, "报告ID为空");
        MESSAGES.put(70001, "报告ID为空");
        MESSAGES.put(70002, "回复内容为空");
        MESSAGES.put(80001, "主动断开连接");
        MESSAGES.put(80002, "设备sn号为空");
        MESSAGES.put(80003, "非SDK专用设备");
        MESSAGES.put(80004, "USB设备脱落");
        MESSAGES.put(80010, "连接异常");
    }

    private final int code;
    private final String msg;

    public ErrInfo(int code) {
        // A code not in the table, for example 12345, gets the fallback 未知错误, so msg is never null
        // on this path.
        this(code, MESSAGES.get(code, "未知错误"));
    }

    /**
     * The message is kept exactly as given, so a server's text, or null, passes through unchanged.
     */
    public ErrInfo(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        // Code and message joined by a colon: code 10008 alone gives 10008:网络异常.
        return code + ":" + msg;
    }
}
