/*
 * Reads the HTTP reply into an ApiResponse. For any status other than 200 only the status is
 * stored, so code stays -1 and msg stays null. A 200 body is read in full, decoded as UTF-8 and
 * parsed.
 */
package com.calnenex.osdk.net.api.response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * 读取应答：状态码为 200 时解析 JSON 正文 {"code":..,"msg":..,"data":{..}}
 */
public class ResponseHandler {

    public void handle(HttpURLConnection conn, ApiResponse response) throws IOException, JSONException {
        response.statusCode = conn.getResponseCode();
        if (response.statusCode != 200) {
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                body.write(buf, 0, n);
            }
        }
        JSONObject json = new JSONObject(body.toString("UTF-8"));
        // getInt throws a JSONException when "code" is missing or not a number, and that exception
        // reaches the caller of execute.
        response.code = json.getInt("code");
        response.msg = json.optString("msg");
        JSONObject data = json.optJSONObject("data");
        // A missing or non-object "data" keeps the object the response already had.
        if (data != null) {
            response.data = data;
        }
        // Called for every parsed reply, with the empty object when no data came.
        response.onData(response.data);
    }
}
