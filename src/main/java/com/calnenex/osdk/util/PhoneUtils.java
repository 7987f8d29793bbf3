/*
 * Encodes the number's UTF-8 bytes as standard Base64 without line breaks. A null phone throws
 * NullPointerException.
 */
package com.calnenex.osdk.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * 手机号发送前的编码（Base64，服务端可还原）
 */
public final class PhoneUtils {
    private PhoneUtils() {
    }

    public static String encode(String phone) {
        return Base64.encodeToString(phone.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
