/*
 * Gives the module version as fixed text, MODULE:1.0.0. The class cannot be instantiated.
 */
package com.calnenex.info;

/**
 * 心电设备模块的版本信息
 */
public final class ModuleInfo {
    private static final String VERSION = "1.0.0";

    private ModuleInfo() {
    }

    public static String getVersionText() {
        return "MODULE:" + VERSION;
    }
}
