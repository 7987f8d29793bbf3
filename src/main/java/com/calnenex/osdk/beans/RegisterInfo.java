/*
 * Registration form fields with a validator that checks them in a fixed order and returns the
 * first failing code, or 30010 when all pass.
 */
package com.calnenex.osdk.beans;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * 注册信息
 */
public class RegisterInfo {
    /**
     * Eleven digits starting with 1; matches() requires the whole string to fit, so spaces or a
     * country prefix fail.
     */
    private static final Pattern PHONE = Pattern.compile("1\\d{10}");
    private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");

    public String userName;
    public String password;
    public String email;
    public String phone;
    /** "1" 男，"2" 女 */
    public String sex;
    public int age;

    /**
     * 检查注册参数
     *
     * @return 30010 参数正确；30011 用户名，30012 密码，30013 年龄，30014 性别，30015 手机号，30016 email 不合法
     */
    public int checkParams() {
        if (TextUtils.isEmpty(userName) || userName.length() > 32) {
            return 30011;
        }
        if (TextUtils.isEmpty(password) || password.length() > 32) {
            return 30012;
        }
        // Bounds are inclusive, so 0 and 120 pass; age is a plain int, so an unset age is 0 and
        // passes.
        if (age < 0 || age > 120) {
            return 30013;
        }
        if (!"1".equals(sex) && !"2".equals(sex)) {
            return 30014;
        }
        // 手机号和 email 可不填
        if (!TextUtils.isEmpty(phone) && !PHONE.matcher(phone).matches()) {
            return 30015;
        }
        // Length is checked too: a well-formed address of 33 characters still returns 30016.
        if (!TextUtils.isEmpty(email) && (email.length() > 32 || !EMAIL.matcher(email).matches())) {
            return 30016;
        }
        return 30010;
    }
}
