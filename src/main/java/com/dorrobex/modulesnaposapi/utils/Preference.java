/*
 * Keeps user settings in the private SharedPreferences file "ecgSettings" behind a single
 * instance. The settings cover screen size, screen-on, Bluetooth MAC and type, record mode and two
 * filter flags. Each setter commits with apply(), so the value is visible to getters at once while
 * the disk write happens in the background. Each getter supplies its own default for a missing
 * key. The instance is built when the class loads, from APIModuleSnap.getEcgContext(), so that
 * context must exist before any first use.
 */
package com.dorrobex.modulesnaposapi.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrobex.modulesnaposapi.APIModuleSnap;

/**
 * SharedPreferences 管理类
 * 主要是持久存储用户设置
 */

public class Preference {
    public static final String KEY_SCREEN_SIZE = "KEY_SCREEN_SIZE";
    public static final String KEY_SCREEN_ON = "KEY_SCREEN_ON";

    // 设备mac地址
    public static final String KEY_BLUETOOTH_MAC = "KEY_BLUETOOTH_MAC";
    // 设备类型
    public static final String KEY_BLUETOOTH_TYPE = "KEY_BLUETOOTH_TYPE";

    // 录制模式
    public static final String KEY_RECORD_MODE = "KEY_RECORD_MODE";
    public static final String KEY_COLLECT_MODE = "KEY_COLLECT_MODE";

    // 滤波设置
    public static final String KEY_FILTER = "KEY_FILTER";
    public static final String KEY_FILTER_05 = "KEY_FILTER_05";

    /**
     * Created during static initialisation, so the first call to getInstance() or any touch of
     * this class needs the module context already set.
     */
    private static final Preference instance = new Preference(APIModuleSnap.getEcgContext());
    private Context mContext;
    private SharedPreferences mSharedPreferences;

    public static Preference getInstance() {
        return instance;
    }

    private Preference(Context context) {
        mContext = context;
        // The same file name and mode yield the same stored data across every call and restart.
        mSharedPreferences = mContext.getSharedPreferences("ecgSettings", Context.MODE_PRIVATE);
    }

    public void setScreenSize(float screenSize) {
        mSharedPreferences.edit().putFloat(KEY_SCREEN_SIZE, screenSize).apply();
    }

    /**
     * The caller picks the fallback, since no screen size is stored until setScreenSize runs.
     */
    public float getScreenSize(float defValue) {
        return mSharedPreferences.getFloat(KEY_SCREEN_SIZE, defValue);
    }

    public void setScreenOn(boolean screenOn) {
        mSharedPreferences.edit().putBoolean(KEY_SCREEN_ON, screenOn).apply();
    }

    public boolean getScreenOn() {
        // Screen-on counts as enabled until it is explicitly set to false.
        return mSharedPreferences.getBoolean(KEY_SCREEN_ON, true);
    }

    public void setBluetoothMac(String mac) {
        mSharedPreferences.edit().putString(KEY_BLUETOOTH_MAC, mac).apply();
    }

    public String getBluetoothMac() {
        return this.mSharedPreferences.getString(KEY_BLUETOOTH_MAC, "");
    }

    public int getBluetoothType() {
        // Bluetooth type reads as 1 until a type has been saved.
        return this.mSharedPreferences.getInt(KEY_BLUETOOTH_TYPE, 1);
    }

    public void setBluetoothType(int type) {
        this.mSharedPreferences.edit().putInt(KEY_BLUETOOTH_TYPE, type).apply();
    }

    public void setRecordMode(int second) {
        mSharedPreferences.edit().putInt(KEY_RECORD_MODE, second).apply();
    }

    public int getRecordMode() {
        // Record mode reads as 30 until set.
        return mSharedPreferences.getInt(KEY_RECORD_MODE, 30);
    }

    public void setFilter(boolean on) {
        mSharedPreferences.edit().putBoolean(KEY_FILTER, on).apply();
    }

    public boolean getFilter() {
        return mSharedPreferences.getBoolean(KEY_FILTER, true);
    }

    public void setFilter05(boolean on) {
        mSharedPreferences.edit().putBoolean(KEY_FILTER_05, on).apply();
    }

    public boolean getFilter05() {
        // Unlike KEY_FILTER, which defaults to on, this filter defaults to off.
        return mSharedPreferences.getBoolean(KEY_FILTER_05, false);
    }

    /**
     * Removes every key in this file, so each getter falls back to its default afterwards.
     */
    public void clearAll() {
        this.mSharedPreferences.edit().clear().apply();
    }

}
