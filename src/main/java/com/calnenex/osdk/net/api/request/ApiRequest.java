/*
 * Base for service requests: a fixed path and an ordered field map that subclasses fill through
 * setters or by overriding getParams. getFile returns null here, so the fields go as a form body
 * unless a subclass supplies a file.
 */
package com.calnenex.osdk.net.api.request;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 云服务请求：服务路径和表单字段，可带一个文件
 */
public abstract class ApiRequest {
    private final String path;
    protected final Map<String, String> params = new LinkedHashMap<String, String>();

    protected ApiRequest(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public File getFile() {
        return null;
    }
}
