/*
 * Keeps the last login's user fields and a remember flag in the app's private preferences file
 * "osdk_session", reached through a static instance. init must run before getInstance returns
 * anything but null, and each init call replaces the instance. saveLogin writes all five user
 * fields in one edit. getUserInfo reads them back into a new UserInfo, with null for any missing
 * key. clear removes those five keys but keeps "remember". getDeviceId reads ANDROID_ID through
 * the stored context.
 */
package com.calnenex.osdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.calnenex.osdk.beans.UserInfo;

/**
 * 登录会话：最近一次登录的用户及是否记住密码（自动登录）
 */
public final class SessionStore {
    private static SessionStore instance;
    private final Context context;
    private final SharedPreferences prefs;

    private SessionStore(Context context) {
        this.context = context;
        // MODE_PRIVATE keeps the file to this app, and every getter and setter here reads or
        // writes this same file.
        prefs = context.getSharedPreferences("osdk_session", Context.MODE_PRIVATE);
    }

    public static synchronized SessionStore init(Context context) {
        instance = new SessionStore(context);
        return instance;
    }

    public static SessionStore getInstance() {
        return instance;
    }

    public UserInfo getUserInfo() {
        UserInfo user = new UserInfo();
        user.userName = prefs.getString("userName", null);
        user.password = prefs.getString("password", null);
        user.userId = prefs.getString("userId", null);
        user.userState = prefs.getString("userState", null);
        user.stateMessage = prefs.getString("stateMessage", null);
        return user;
    }

    public void saveLogin(String userName, String password, String userId, String userState, String stateMessage) {
        // apply() writes to disk in the background, but a getter called right after already sees
        // the new values in memory.
        prefs.edit().putString("userName", userName).putString("password", password).putString("userId", userId)
                .putString("userState", userState).putString("stateMessage", stateMessage).apply();
    }

    /**
     * 清除登录用户；是否记住密码保留
     */
    public void clear() {
        prefs.edit().remove("userName").remove("password").remove("userId").remove("userState")
                .remove("stateMessage").apply();
    }

    public boolean isRemember() {
        // Returns false when setRemember has never been called on this file.
        return prefs.getBoolean("remember", false);
    }

    public void setRemember(boolean remember) {
        prefs.edit().putBoolean("remember", remember).apply();
    }

    public String getStateMessage() {
        return prefs.getString("stateMessage", null);
    }

    public String getUserId() {
        return prefs.getString("userId", null);
    }

    public String getUid() {
        return getUserId();
    }

    /**
     * @return 手机的 ANDROID_ID
     */
    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
