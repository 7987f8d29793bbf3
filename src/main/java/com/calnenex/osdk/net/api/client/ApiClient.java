/*
 * Sends one ApiRequest to the cloud service as an HTTP POST and has the response's own handler
 * parse the reply into the given ApiResponse. Fields are URL-encoded as UTF-8, and the session
 * user id is added as uid when the request has no uid key. The base address is read from the
 * system property on every call, so it can change between requests. The instance holds no state,
 * so one shared object serves all callers.
 */
package com.calnenex.osdk.net.api.client;

import com.calnenex.osdk.net.api.request.ApiRequest;
import com.calnenex.osdk.net.api.response.ApiResponse;
import com.calnenex.osdk.util.SessionStore;

import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 云服务的 HTTP 客户端：请求字段以表单发送；带文件的请求把字段放在地址上，文件作请求体。
 * <p>
 * 服务地址取系统属性 osdk.server，默认 http://localhost:8360
 */
public final class ApiClient {
    public static final String BASE_URL_PROPERTY = "osdk.server";
    private static final String DEFAULT_BASE_URL = "http://localhost:8360";
    private static final ApiClient instance = new ApiClient();

    private ApiClient() {
    }

    public static ApiClient getInstance() {
        return instance;
    }

    /**
     * 发送请求，应答写入 response；已登录时带上用户 uid
     */
    public void execute(ApiRequest request, ApiResponse response) throws IOException, JSONException {
        // Copies the fields into a new ordered map, so adding uid does not change the request's
        // own map.
        Map<String, String> params = new LinkedHashMap<String, String>(request.getParams());
        SessionStore session = SessionStore.getInstance();
        // A key that is present with a null value still counts here. It keeps the session id out,
        // and the null check below then drops it.
        if (!params.containsKey("uid") && session != null && session.getUserId() != null) {
            params.put("uid", session.getUserId());
        }
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Null values are left out entirely rather than sent as empty.
            if (e.getValue() != null) {
                // An "&" goes only between pairs. For example, {a:"1", b:"x y"} becomes a=1&b=x+y.
                form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        }
        File file = request.getFile();
        // The path is appended as it is, so it must begin with "/".
        String url = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL) + request.getPath();
        // With a file, "?" is appended even when the form is empty.
        HttpURLConnection conn = (HttpURLConnection) new URL(file == null ? url : url + "?" + form).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            if (file == null) {
                byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // Sets Content-Length from the byte count and sends the body without buffering it.
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            } else {
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                // The length is taken before the copy, so the file must not change while it is
                // sent.
                conn.setFixedLengthStreamingMode(file.length());
                try (OutputStream out = conn.getOutputStream(); InputStream in = new FileInputStream(file)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                }
            }
            // The reply is read while the connection is still open, which is why this comes before
            // disconnect.
            response.getHandler().handle(conn, response);
        } finally {
            // Runs even when writing or parsing throws, and any exception still reaches the
            // caller.
            conn.disconnect();
        }
    }
}
