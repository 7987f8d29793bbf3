package com.calnenex.osdk.network.http.request;

import com.calnenex.osdk.net.api.request.ApiRequest;

import java.io.File;
import java.util.Map;

/**
 * 发送报告请求：心电数据文件（.ecg）和受检信息。
 * <p>
 * EcgOpenApi.sendEcg 填入的是：reportName 开始时间，contact 时长，description 文件摘要，phone 设备SN，
 * anonymous 测试标志，attachmentUrl 姓名，attachmentName 年龄，extraInfo 性别，extraTag 备注
 */
public class SendRequest extends ApiRequest {
    public File ecgFile;
    public boolean anonymous;
    public String deviceId;
    public String reportName;
    public String contact;
    public String description;
    public String phone;
    public String attachmentUrl;
    public String attachmentName;
    public String extraInfo;
    public String extraTag;

    public SendRequest() {
        super("/report/send");
    }

    @Override
    public Map<String, String> getParams() {
        params.put("startTime", reportName);
        params.put("duration", contact);
        params.put("md5", description);
        params.put("deviceSn", phone);
        params.put("test", String.valueOf(anonymous));
        params.put("name", attachmentUrl);
        params.put("age", attachmentName);
        params.put("sex", extraInfo);
        params.put("remark", extraTag);
        params.put("phoneId", deviceId);
        return params;
    }

    @Override
    public File getFile() {
        return ecgFile;
    }
}
