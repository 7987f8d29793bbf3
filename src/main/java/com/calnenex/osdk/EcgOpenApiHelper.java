/*
 * Wraps the EcgOpenApi singleton in one application-wide facade and adds constants, enums and a
 * few checks. Most methods forward to EcgOpenApi: some use the instance held in osdkCore, others
 * its static methods, so those work before initOsdk. initOsdk rejects a missing context, an empty
 * id or secret, and any message from the permission check, and only then initializes the core. The
 * DEVICE enum and the integer device codes are converted both ways by setDeviceType and
 * getDeviceType. finishSdk releases the core and then fetches the instance again, so the facade
 * keeps working afterwards.
 */
package com.calnenex.osdk;

import android.content.Context;
import android.text.TextUtils;

import com.calnenex.info.ModuleInfo;
import com.calnenex.osdk.beans.RegisterInfo;
import com.calnenex.osdk.ecgbrowser.RealTimeEcgBrowser;

import java.io.IOException;

/**
 * OSDK的辅助管理类，提供OSDK的常量及管理接口
 */
public class EcgOpenApiHelper {
    /** osdk相关API的主类 */
    private EcgOpenApi osdkCore;


    /***********************************osdk用到的常量参数**********************************************/
    public static final String ECG_LOGIN_MESSAGE = "com.calnenex.osdk.loginMessage";

    public static final String BLUETOOTH_DEVICE_OBJECT = "BluetoothDeviceObject";

    /**************************************Permission*******************************************/
    // 系统类权限
    public static final String PERMISSION_MOUNT_UNMOUT_FILESYSTEMS = "android.permission.MOUNT_UNMOUNT_FILESYSTEMS";

    // 存储类权限
    public static final String PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    // 网络类权限
    public static final String PERMISSION_INTERNET = "android.permission.INTERNET";
    public static final String PERMISSION_ACCESS_NETWORK_STATE = "android.permission.ACCESS_NETWORK_STATE";
    public static final String PERMISSION_ACCESS_WIFI_STATE = "android.permission.ACCESS_WIFI_STATE";

    // 设备类权限
    public static final String PERMISSION_READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";


    /**************************************Hardware*******************************************/
    // 硬件类功能
    public static final String FEATURE_USB_HOST = "android.hardware.usb.host";


    /*******************************Inner Enumeration*************************/
    public enum RECORD_MODE {
        /// 记录时长为30秒
        RECORD_MODE_30,
        /// 记录时长为1分钟
        RECORD_MODE_60,
        /// 记录时长为10分钟
        RECORD_MODE_600,
        /// 记录时长为30分钟
        RECORD_MODE_1800,
        /// 记录时长为60分钟
        RECORD_MODE_3600,
        /// 开启之后手动关闭
        RECORD_MODE_MANUAL
    }

    /**
     * setDeviceType writes these values as integer device codes and getDeviceType reads them back;
     * an unknown code reads back as null.
     */
    public enum DEVICE {
        /// USB设备
        CONNECT_TYPE_USB,
        /// 双电极蓝牙设备
        CONNECT_TYPE_BLUETOOTH_DUAL
    }



    /*******************************单例模式*************************/

    /**
     * 内部类，持有OSDK单例
     */
    private static final class InstanceHolder {
        /**
         * The holder class is initialized only on the first getInstance call, and the JVM runs
         * class initialization once, so exactly one helper is built, even with several threads
         * calling at once.
         */
        private static final EcgOpenApiHelper instance = new EcgOpenApiHelper();
    }

    /***
     * 获取OSDK单例
     */
    public static final EcgOpenApiHelper getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * osdkCore is replaced again only in finishSdk.
     */
    private EcgOpenApiHelper() {
        osdkCore = EcgOpenApi.getInstance();
    }


    ///////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////基础设置/////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 初始化OSDK，包括appid，appsecret等用户资料的初始化
     *
     * @param context   Android应用程序Context
     * @param appId     app id
     * @param appSecret app secret
     */
    public void initOsdk(Context context, String appId, String appSecret) throws RuntimeException {

        // The checks run in this order and stop at the first failure. TextUtils.isEmpty treats ""
        // the same as null, so an empty id also fails with the "==null" message.
        if (context == null) {
            throw new RuntimeException("initOsdk fail:context==null");
        } else if (TextUtils.isEmpty(appId)) {
            throw new RuntimeException("initOsdk fail:appId==null");
        } else if (TextUtils.isEmpty(appSecret)) {
            throw new RuntimeException("initOsdk fail:appSecret==null");
        }

        // Permissions are checked against the application context. Any non-null result is thrown
        // as the error text, so init never runs while the check reports a problem.
        String message = EcgOpenApi.checkPermissions(context.getApplicationContext());
        if (message != null) {
            throw new RuntimeException(message);
        }

        // The context is passed on exactly as the caller gave it; only the permission check used
        // getApplicationContext.
        osdkCore.init(context, appId, appSecret);
    }

    /**
     * 设备连接状态监听回调
     *
     * @param callback 设备连接时的状态回调
     */
    public void setConnectCallback(EcgOpenApiCallback.ConnectCallback callback) {
        EcgOpenApi.setConnectCallback(callback);
    }

    /**
     * 获取APP上下文
     */
    public Context getAppContext() {
        return osdkCore.getContext();
    }

    /**
     * 获取OSDK版本号
     */
    public static String getOsdkVer() {
        // Static and built from fixed text plus ModuleInfo's text, so it needs no initialization.
        return "OSDK:2.1.0\nOSDK_JAR:1.5.13\n" + ModuleInfo.getVersionText();
    }

    /**
     * 获取网络连接状态
     */
    public boolean isNetConnect() {
        return osdkCore.isNetworkConnected();
    }

    /**
     * 获取设备是否支持用USB，返回true则支持，返回false则不支持
     */
    public boolean hasSystemFeature_USB_HOST() {
        return osdkCore.hasUsbHost();
    }

    /**
     * 获取是否连接设备，返回true则连接设备，返回false则未连接设备
     */
    public boolean isDeviceConnected() {
        // Reads static connection state, so it does not depend on osdkCore.
        return EcgOpenApi.hasDeviceConnection();
    }

    /**
     * 获取ECG采样率
     */
    public int getEcgSample() {
        return EcgOpenApi.getSampleRate();
    }

    /**
     * 获取设备的唯一序列码
     */
    public String getDeviceSN() {
        return EcgOpenApi.getDeviceId();
    }

    /**
     * 获取当前连接的设备类型
     *
     * @return DEVICE null无连接类型
     */
    public DEVICE getDeviceType() {
        // Codes map as follows: 400000 gives CONNECT_TYPE_USB and 100000 gives
        // CONNECT_TYPE_BLUETOOTH_DUAL. With no connection, or with any other code (for example
        // 200000), the method returns null, so callers must handle null.
        if (EcgOpenApi.hasDeviceConnection()) {
            switch (EcgOpenApi.getDeviceCode()) {
                case 400000:
                    return DEVICE.CONNECT_TYPE_USB;
                case 100000:
                    return DEVICE.CONNECT_TYPE_BLUETOOTH_DUAL;
            }
        }
        return null;
    }

    /**
     * 断开设备连接
     */
    public void close() {
        // Only disconnects the device; releasing the SDK is finishSdk's job.
        EcgOpenApi.disconnect();
    }

    /**
     * 收尾，释放SDK
     */
    public void finishSdk() throws IOException {
        // If release throws IOException, the reassignment below is skipped and osdkCore keeps the
        // released instance.
        osdkCore.release();
        osdkCore = EcgOpenApi.getInstance();
    }

    /**
     * 通知SDK有USB设备接入
     */
    public void notifyUSBDeviceAttach() {
        osdkCore.extendTimeoutIfUsbAttached();
    }

    /**
     * 是否开启了基线重建
     */
    public boolean getBaseLineRebuildIsOpen() {
        return EcgOpenApi.isBaseLineRebuild();
    }

    /**
     * 开启基线重建
     *
     * @param baseLineRebuildTag 是否开启基线重建
     */
    public void setOpenBaseLineRebuild(boolean baseLineRebuildTag) {
        EcgOpenApi.setBaseLineRebuild(baseLineRebuildTag);
    }

    /**
     * 设置ECG的0.5hz滤波
     *
     * @param filter 是否过滤0.5hz的波动，true则过滤，false则不过滤
     */
    public void set05hzFilter(boolean filter) {
        EcgOpenApi.setFilterMode(filter);
    }

    /**
     * 是否开启了0.5hz滤波
     */
    public boolean get05hzFilterIsOpen() {
        return EcgOpenApi.isFilterMode();
    }

    /**
     * 获取是否自动登录
     */
    public boolean isAutoLogin() {
        // Answers from whether a session is saved, not from the flag that setAutoLogin stores.
        return osdkCore.hasSavedSession();
    }

    /**
     * 设置是否自动登录
     *
     * @param rememberUser true表示自动登录，false表示不自动登录
     */
    public void setAutoLogin(boolean rememberUser) {
        osdkCore.setRemember(rememberUser);
    }

    /**
     * 为OSDK设置使用的设备类型，{@link DEVICE}
     *
     * @param deviceType 使用设备类型
     */
    public void setDeviceType(DEVICE deviceType) {
        // Uses the same codes that getDeviceType reads, so setting a type and reading it back
        // while connected gives the same enum. A null argument throws NullPointerException when
        // switched on.
        switch (deviceType) {
            case CONNECT_TYPE_USB:
                EcgOpenApi.setDeviceCode(400000);
                break;
            case CONNECT_TYPE_BLUETOOTH_DUAL:
                EcgOpenApi.setDeviceCode(100000);
                break;
        }
    }

    /**
     * 连接蓝牙设备
     */
    public void connectBluetooth(String address, int type) {
        // The address and type are passed through unchecked.
        EcgOpenApi.connectDevice(address, type);
    }

    /**
     * 创建蓝牙发现的监听机制，监听返回的结果
     *
     * @param bluetoothCallback 蓝牙事件监听类
     */
    public void createBluetoothDiscovery(EcgOpenApiCallback.BluetoothCallback bluetoothCallback) {
        EcgOpenApi.initBluetooth(bluetoothCallback);
    }

    /**
     * 是否支持蓝牙设备
     *
     */
    public boolean isSupportBluetooth() {
       return EcgOpenApi.isBluetoothReady();
    }

    /**
     * 打开蓝牙
     */
    public void enableBluetooth() {
        EcgOpenApi.enableBluetooth();
    }

    /**
     * 开始扫描蓝牙
     */
    public void startDiscovery() {
        EcgOpenApi.startBluetoothScan();
    }

    /**
     * 停止扫描蓝牙
     */
    public void stopDiscovery() {
        EcgOpenApi.stopBluetoothScan();
    }


    /**
     * 设置显示实时ECG的控件
     *
     * @param realTimeEcgBrowser ECG的控件
     */
    public void setEcgBrowser(RealTimeEcgBrowser realTimeEcgBrowser) {
        EcgOpenApi.setRealTimeBrowser(realTimeEcgBrowser);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////报告记录/////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 设置报告记录回调
     *
     * @param callback 记录状态回调
     */
    public void setRecordCallback(EcgOpenApiCallback.RecordCallback callback) {
        osdkCore.setRecordCallback(callback);
    }


    /**
     * 开始报告记录
     *
     * @param recordMode 记录的模式，{@link RECORD_MODE}
     */
    public void startRecord(RECORD_MODE recordMode) {
        // Every mode except RECORD_MODE_MANUAL names a fixed duration; a manual recording runs
        // until stopRecord is called.
        osdkCore.startRecord(recordMode);
    }


    /**
     * 停止记录
     */
    public boolean stopRecord() {
        return osdkCore.stopRecord();
    }


    /**
     * 是否正在记录
     */
    public boolean isRunningRecord() {
        return EcgOpenApi.isRecordActive();
    }

    /**
     * Returns whatever calcChangePercent computes from preRecord, unchanged.
     */
    public int rrIndicator(int preRecord) {
        return osdkCore.calcChangePercent(preRecord);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////用户操作/////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 用户的注册接口
     *
     * @param newUser  注册的新用户
     * @param callback 用于记录注册反馈回调
     */
    public void registerUser(RegisterInfo newUser, EcgOpenApiCallback.RegisterCallback callback) {
        // Results arrive through the callback, not as a return value.
        osdkCore.register(newUser, callback);
    }


    /**
     * 获取用户是否已登录
     */
    public boolean isLogin() {
        return osdkCore.isLoggedIn();
    }


    /**
     * 用户登录
     *
     * @param userId   用户的id
     * @param password 用户密码
     * @param callback 登录时的回调
     */
    public void login(String userId, String password, EcgOpenApiCallback.LoginCallback callback) {
        osdkCore.login(userId, password, callback);
    }

    /**
     * 用户登出
     */
    public void loginOut() {
        osdkCore.logout();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////发送报告/查阅报告/回复报告///////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 发送报告
     *
     * @param callback 发送结果回调
     */
    public void sendEcg(String ecgFile, String deviceSn, boolean test, String name, String age,
            String sex, String remark, EcgOpenApiCallback.SendCallback callback) {
        // The report fields are passed as given, with no checks at this layer.
        osdkCore.sendEcg(ecgFile, deviceSn, test, name, age, sex, remark, callback);
    }

    /**
     * 查看报告
     *
     * @param reportId 报告编号
     * @param callback 报告信息查询后的结果回调
     */
    public void queryEcg(String reportId, EcgOpenApiCallback.QueryCallback callback) {
        osdkCore.queryEcg(reportId, callback);
    }


    /**
     * 回复报告
     *
     * @param reportId     报告编号
     * @param replyContent 对报告内容的反馈
     * @param callback     报告回复后的结果回调
     */
    public void replyEcg(String reportId, String replyContent, EcgOpenApiCallback.ReplyCallback callback) {
        osdkCore.replyEcg(reportId, replyContent, callback);
    }

}
