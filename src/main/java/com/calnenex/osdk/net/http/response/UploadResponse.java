/*
 * Upload reply. getHttpCode and getCode expose the base status and reply code, and getServerFileId
 * reads serverFileId from the data object, giving "" when it is absent.
 */
package com.calnenex.osdk.net.http.response;

import com.calnenex.osdk.net.api.response.ApiResponse;

/**
 * 记录上传应答：返回码 200 已保存，911 此记录已上传过，951 相同数据已保存在另一记录下
 */
public class UploadResponse extends ApiResponse {
    public UploadResponse(ResponseHandler handler) {
        super(handler);
    }

    public int getHttpCode() {
        return getStatusCode();
    }

    public int getCode() {
        return getErrorCode();
    }

    public String getServerFileId() {
        return data.optString("serverFileId");
    }
}
