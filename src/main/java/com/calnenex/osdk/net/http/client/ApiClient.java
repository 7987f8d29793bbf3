/*
 * Upload client. send forwards to the shared client in the api package, so an upload gets the same
 * POST, field encoding, uid rule and reply parsing, and the request's file becomes the body.
 */
package com.calnenex.osdk.net.http.client;

import com.calnenex.osdk.net.http.request.UploadRequest;
import com.calnenex.osdk.net.http.response.UploadResponse;

import org.json.JSONException;

import java.io.IOException;

/**
 * 记录上传使用的客户端，同 {@link com.calnenex.osdk.net.api.client.ApiClient}
 */
public final class ApiClient {
    private static final ApiClient instance = new ApiClient();

    private ApiClient() {
    }

    public static ApiClient getInstance() {
        return instance;
    }

    public void send(UploadRequest request, UploadResponse response) throws IOException, JSONException {
        com.calnenex.osdk.net.api.client.ApiClient.getInstance().execute(request, response);
    }
}
