/*
 * Report send request. getFile returns ecgFile, so the file becomes the body and these fields
 * travel in the query string.
 */
package com.calnenex.osdk.network.http.request;

import com.calnenex.osdk.net.api.request.ApiRequest;

import java.io.File;
import java.util.Map;

/**
 * 发送报告请求：心电数据文件（.ecg）和受检信息（开始时间、时长、文件摘要、设备SN、测试标志、姓名、年龄、性别、备注）。
 */
public class SendRequest extends ApiRequest {
    public File ecgFile;
    public boolean test;
    public String deviceId;
    public String startTime;
    public String duration;
    public String md5;
    public String deviceSn;
    public String name;
    public String age;
    public String sex;
    public String remark;

    public SendRequest() {
        super("/report/send");
    }

    @Override
    public Map<String, String> getParams() {
        // No uid key is put here, so the client adds the session user id whenever one is set.
        params.put("startTime", startTime);
        params.put("duration", duration);
        params.put("md5", md5);
        params.put("deviceSn", deviceSn);
        // test is a boolean, so it is always sent, as "true" or "false".
        params.put("test", String.valueOf(test));
        params.put("name", name);
        params.put("age", age);
        params.put("sex", sex);
        params.put("remark", remark);
        // deviceId is sent under the key phoneId.
        params.put("phoneId", deviceId);
        return params;
    }

    @Override
    public File getFile() {
        return ecgFile;
    }
}
