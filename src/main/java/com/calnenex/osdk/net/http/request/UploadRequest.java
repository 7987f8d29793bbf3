/*
 * Record upload request. The public fields are copied into the map each time getParams runs, so
 * values set after an earlier call are picked up. getFile returns the file field, so the client
 * puts these fields in the query string and streams the file as the body.
 */
package com.calnenex.osdk.net.http.request;

import com.calnenex.osdk.net.api.request.ApiRequest;

import java.io.File;
import java.util.Map;

/**
 * 记录上传请求：记录信息和记录数据包
 */
public class UploadRequest extends ApiRequest {
    public String uid;
    public String fileUniqueId;
    public String createRecordTime;
    public String duration;
    public String size;
    public String md5;
    public String averageHeartRate;
    public String normalRange;
    public String suspectedRisk;
    public String deviceId;
    public File file;

    public UploadRequest() {
        super("/record/upload");
    }

    @Override
    public Map<String, String> getParams() {
        // uid is always present as a key, so the client never adds the session id here, and a null
        // uid is not sent at all.
        params.put("uid", uid);
        params.put("fileUniqueId", fileUniqueId);
        params.put("createRecordTime", createRecordTime);
        params.put("duration", duration);
        params.put("size", size);
        params.put("md5", md5);
        params.put("averageHeartRate", averageHeartRate);
        params.put("normalRange", normalRange);
        params.put("suspectedRisk", suspectedRisk);
        params.put("deviceId", deviceId);
        return params;
    }

    @Override
    public File getFile() {
        return file;
    }
}
