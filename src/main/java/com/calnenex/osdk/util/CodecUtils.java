/*
 * MD5 digests of text, taken over its UTF-8 bytes, and of files, read in 8 KB blocks. Both are
 * returned as lowercase hex, 32 characters for the 16-byte digest.
 */
package com.calnenex.osdk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要（小写十六进制）
 */
public final class CodecUtils {
    private CodecUtils() {
    }

    public static String digest(String text) {
        MessageDigest md = md5();
        return hex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * @return 文件摘要，读取失败时为空串
     */
    public static String fileDigest(File file) {
        MessageDigest md = md5();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        } catch (IOException e) {
            // A failed read throws away the partial digest and returns "".
            return "";
        }
        return hex(md.digest());
    }

    private static MessageDigest md5() {
        try {
            // Makes a fresh MessageDigest on each call, because an instance carries state between
            // update and digest.
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Turns the checked exception into an unchecked one, so callers need no catch.
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xff maps the signed byte into 0..255, so -1 prints as "ff". %02x pads to two
            // digits, so 10 prints as "0a".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
