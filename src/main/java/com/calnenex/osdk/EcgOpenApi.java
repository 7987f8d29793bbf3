/*
 * Process-wide singleton facade for the ECG SDK. init wires the application context, session
 * store, API client and device connector, prepares the cache directory, and may start an
 * auto-login from a remembered session. Device, Bluetooth, filter and recording calls are passed
 * on to the static DeviceConnector. login, register, sendEcg, queryEcg and replyEcg check their
 * inputs and state on the caller's thread, report early failures through the callback with a
 * numeric error, and then hand the network work to a new thread running LoginTask, RegisterTask or
 * a report task. Those tasks read the package-private fields appId, appSecret, packageName,
 * apiClient, sessionStore and loggedIn directly, so init must run first.
 */
package com.calnenex.osdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.calnenex.bluetooth.BluetoothClient;
import com.calnenex.osdk.beans.CollectErr;
import com.calnenex.osdk.beans.ConnectErr;
import com.calnenex.osdk.beans.LoginErr;
import com.calnenex.osdk.beans.QueryErr;
import com.calnenex.osdk.beans.Record;
import com.calnenex.osdk.beans.RegisterErr;
import com.calnenex.osdk.beans.RegisterInfo;
import com.calnenex.osdk.beans.ReplyErr;
import com.calnenex.osdk.beans.SendErr;
import com.calnenex.osdk.beans.UserInfo;
import com.calnenex.osdk.connection.DeviceConnector;
import com.calnenex.osdk.db.RecordStore;
import com.calnenex.osdk.ecgbrowser.RealTimeEcgBrowser;
import com.calnenex.osdk.net.api.client.ApiClient;
import com.calnenex.osdk.util.AppLogger;
import com.calnenex.osdk.util.CodecUtils;
import com.calnenex.osdk.util.LogConfig;
import com.calnenex.osdk.util.RecordFiles;
import com.calnenex.osdk.util.SessionStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 为接入方提供相关操作接口
 * <p>
 * 多次初始化无效
 */
public class EcgOpenApi {
    /**
     * Created lazily by getInstance and set back to null by release, so a later getInstance builds
     * a fresh object that needs init again.
     */
    private static EcgOpenApi instance = null;
    /**
     * Last mode passed to startRecord, kept static so getRecordMode can be read without an
     * instance; RECORD_MODE_30 until the first recording starts.
     */
    private static EcgOpenApiHelper.RECORD_MODE recordMode = EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_30;
    /**
     * Set by init to the external storage root, or the app's cache directory, followed by the
     * vendor and package subfolders; null before init and after release.
     */
    private static String cacheDir = null;//缓存路径
    /**
     * Bound to the main looper; RegisterTask posts its outcome here so that work runs on the UI
     * thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Flipped once by init's compareAndSet and reset nowhere in this class, so only the first init
     * call on an instance has any effect.
     */
    private AtomicBoolean initialized;
    /**
     * Set by init when stored credentials exist and by LoginTask on a successful login; cleared by
     * logout, by a rejected login and by doLogin on empty input.
     */
    AtomicBoolean loggedIn;
    /**
     * Set at the start of every doLogin and never cleared here; report and recording calls require
     * it together with loggedIn, so credentials restored at init are not enough until a login has
     * started.
     */
    private AtomicBoolean loginAttempted;// 启动过登录
    private RecordStore recordStore = null;
    SessionStore sessionStore;
    private EcgOpenApiCallback.RecordCallback recordCallback;// 会话记录监听器 默认为空
    /**
     * init stores the application context rather than the one passed in, so no Activity is kept
     * alive by the singleton.
     */
    private Context context;// OSDK 持有外部 Context
    String packageName;
    String appId;
    String appSecret;
    ApiClient apiClient;
    private int versionCode;//版本号
    private String versionName;//版本名字
    private final String tag = "EcgOpenApi";//调试输出LOG标签

    /**
     * Package-level bridge so LoginTask can reach the private isCachedUserActive of its owner.
     */
    static boolean isCachedUserActiveStatic(EcgOpenApi api, String userName) {
        return api.isCachedUserActive(userName);
    }

    /**
     * Private, so instances come only from getInstance; all three flags start false.
     */
    private EcgOpenApi() {
        initialized = new AtomicBoolean(false);
        loggedIn = new AtomicBoolean(false);
        loginAttempted = new AtomicBoolean(false);
    }

    /**
     * 获取EcgOpenApi的单例
     *
     * @return EcgOpenApi的单例
     */
    public static EcgOpenApi getInstance() {
        // Double-checked creation: the outer test skips locking once the instance exists, and the
        // inner test under the class lock stops two racing threads from each building one.
        if (null == instance) {
            synchronized (EcgOpenApi.class) {
                if (null == instance) {
                    instance = new EcgOpenApi();
                }
            }
        }
        return instance;
    }

    /**
     * 检测网络是否连接
     *
     * @return 是否连接
     */
    protected final boolean isNetworkConnected() {
        // Before init or after release the context is null, so this reports no network; otherwise
        // true only when an active network exists and reports itself connected.
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            //noinspection RedundantIfStatement
            if (mNetworkInfo != null && mNetworkInfo.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查OSDK必须的权限是否注册
     * <br />ACCESS_NETWORK_STATE
     * <br />ACCESS_WIFI_STATE
     * <br />INTERNET
     * <br />MOUNT_UNMOUNT_FILESYSTEMS
     * <br />WRITE_EXTERNAL_STORAGE
     *
     * @param context 上下文
     */
    protected static String checkPermissions(Context context) {
        // Returns null when all five permissions are declared, and also when the package lookup
        // fails. Otherwise it returns a message naming the first missing one, in the order listed
        // above, or a generic message when the app declares no permissions at all.
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.
                    getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        String[] requestedPermissions = packageInfo.requestedPermissions;
        if (requestedPermissions == null) {
            return "initOsdk fail: not register Permissions!";
        }
        // Copied into a list only so contains can be used for the checks below.
        List<String> requestedPermissionsList = new ArrayList<String>();
        for (String p : requestedPermissions) {
            requestedPermissionsList.add(p);
        }
        if (!requestedPermissionsList.contains("android.permission.ACCESS_NETWORK_STATE")) {
            return "initOsdk fail: not register android.permission.ACCESS_NETWORK_STATE";
        } else if (!requestedPermissionsList.contains("android.permission.ACCESS_WIFI_STATE")) {
            return "initOsdk fail: not register android.permission.ACCESS_WIFI_STATE";
        } else if (!requestedPermissionsList.contains("android.permission.INTERNET")) {
            return "initOsdk fail: not register android.permission.INTERNET";
        } else if (!requestedPermissionsList.
                contains("android.permission.MOUNT_UNMOUNT_FILESYSTEMS")) {
            return "initOsdk fail: not register android.permission.MOUNT_UNMOUNT_FILESYSTEMS";
        } else if (!requestedPermissionsList.
                contains("android.permission.WRITE_EXTERNAL_STORAGE")) {
            return "initOsdk fail: not register android.permission.WRITE_EXTERNAL_STORAGE";
        } else {
            return null;
        }
    }

    /**
     * 系统是否有USB_HOST
     *
     * @return 是否有USB_HOST
     */
    protected final boolean hasUsbHost() {
        // Uses the context set by init, so it must not be called before init.
        return context.getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    /**
     * 初始化 OSDK
     *
     * @param context   上下文
     * @param appId     接入应用的 appId
     * @param appSecret 接入应用的密匙
     */
    protected final void init(Context context, String appId, String appSecret) {
        // compareAndSet lets only the first call do the setup; later calls, even with other
        // credentials, return without effect.
        if (initialized.compareAndSet(false, true)) {
            this.context = context.getApplicationContext();
            this.appId = appId;
            this.appSecret = appSecret;
            packageName = this.context.getPackageName();
            // These must exist before the session checks and auto-login below, which read
            // sessionStore and, through LoginTask, apiClient.
            recordStore = RecordStore.getInstance();
            sessionStore = SessionStore.init(this.context);
            apiClient = ApiClient.getInstance();
            DeviceConnector.init(this.context);

            // Mounted external storage is preferred, else the app's internal cache; either way the
            // same vendor and package subfolders are appended below.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            } else {   //没有SD卡则取应用的缓存路径
                cacheDir = this.context.getCacheDir().getAbsolutePath();
            }

            cacheDir = cacheDir + "/examplevendor/osdk/" + packageName;
            File dirFile = new File(cacheDir);
            if (!dirFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                dirFile.mkdirs();
            }

            LogConfig.init();
            // File logs go to a file_log path under the cache directory, so it is set only after
            // cacheDir is final.
            AppLogger.setLogPath(cacheDir + "/file_log");
            // On lookup failure versionCode stays 0 and versionName stays null.
            try {
                PackageInfo pkg = this.context.getPackageManager().
                        getPackageInfo(this.context.getPackageName(), 0);
                versionCode = pkg.versionCode;
                versionName = pkg.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Stored credentials mark the user logged in at once, before any network check; the
            // remembered-session login below may later change this flag.
            UserInfo userInfo = sessionStore.getUserInfo();
            if (!TextUtils.isEmpty(userInfo.userName) && !TextUtils.isEmpty(userInfo.password)) {
                loggedIn.set(true);
            }

            // Placed after cacheDir and sessionStore are set, because record recovery builds paths
            // from the cache directory and reads the stored user id.
            RecordUploadManager.getInstance().checkUnuploadedRecords();

            // 记住密码时恢复最近一次的登录信息
            if (hasSavedSession()) {
                // Auto-login goes through doLogin with autoLogin true, which supplies its own
                // AutoLoginCallback and, when offline, accepts a cached active user.
                UserInfo session = sessionStore.getUserInfo();
                if (!TextUtils.isEmpty(session.userName) && !TextUtils.isEmpty(session.password)) {
                    doLogin(session.userName, session.password, null, true);
                }
            }
        }
    }


    /**
     * 记录是否记住密码
     */
    protected final boolean hasSavedSession() {
        // Reads the remember flag persisted in sessionStore, so init must have run.
        return sessionStore.isRemember();
    }

    /**
     * 记录是否记住密码
     *
     * @param remember :是否记住密码
     */
    protected final void setRemember(boolean remember) {
        sessionStore.setRemember(remember);
    }

    /**
     * 设置连接监听器
     *
     * @param connectCallback 接入方传进的连接监听器
     */
    protected static void setConnectCallback(EcgOpenApiCallback.ConnectCallback connectCallback) {
        DeviceConnector.setConnectCallback(connectCallback);
    }

    /**
     * 设置实时心电浏览控件
     *
     * @param ecgBrowser 实时心电浏览控件
     */
    protected static void setRealTimeBrowser(RealTimeEcgBrowser ecgBrowser) {
        DeviceConnector.setEcgBrowser(ecgBrowser);
    }

    /**
     * @param recordCallback : 会话功能监听器
     */
    protected final void setRecordCallback(EcgOpenApiCallback.RecordCallback recordCallback) {
        // Kept here so startRecord can report failures, and also handed to DeviceConnector for the
        // recording events it raises.
        this.recordCallback = recordCallback;
        DeviceConnector.setRecordCallback(recordCallback);
    }

    /**
     * @return 设备的deviceId
     */
    protected static String getDeviceId() {
        // Returns null when no device is connected rather than reading the controller.
        if (DeviceConnector.isConnected()) {
            return DeviceConnector.getEcgController().getDeviceInfo().
                    getDeviceId();
        } else {
            return null;
        }
    }

    /**
     * @return 设备的deviceCode
     */
    protected static int getDeviceCode() {
        // Reads the controller's device info directly, with no connection check as in getDeviceId.
        return DeviceConnector.getEcgController().getDeviceInfo().getDeviceCode();
    }

    public final Context getContext() {
        return context;
    }

    /**
     * 断开设备连接
     */
    protected static void disconnect() {
        // The ConnectErr passed in is the reason DeviceConnector receives for this disconnect.
        DeviceConnector.disconnect(new ConnectErr(80001));
    }

    /**
     * 释放资源
     *
     * @throws IOException 一个异常信号，即出现了I/O操作失败或中断
     */
    protected final void release() throws IOException {
        // Only references are dropped here; the flags stay on this object, and the static instance
        // is cleared so the next getInstance returns a new, uninitialized object.
        context = null;
        instance = null;
        packageName = null;
        appSecret = null;
        appId = null;
        recordCallback = null;
        recordStore = null;
        sessionStore = null;
        apiClient = null;
        cacheDir = null;
    }

    /**
     * The connector's timeout is extended only while a USB device is attached.
     */
    protected final void extendTimeoutIfUsbAttached() {
        if (DeviceConnector.isUsbDeviceAttached(context)) {
            DeviceConnector.extendTimeout();
        }
    }

    protected static void setFilterMode(boolean filter) {
        DeviceConnector.switchEcgMode(filter);
    }

    /**
     * 是否开启了0.5hz滤波
     *
     * @return 是否开启了0.5hz滤波
     */
    protected static boolean isFilterMode() {
        return DeviceConnector.checkEcgStatus();
    }

    /**
     * 设置是否开启基线重建
     *
     * @param enabled 是否开启基线重建
     */
    protected static void setBaseLineRebuild(boolean enabled) {
        // Baseline rebuild is stored as the device helper's save-measure-data flag, which
        // isBaseLineRebuild reads back.
        DeviceConnector.getDeviceHelper().
                setSaveMeasureDataFlag(enabled);
    }

    protected static boolean isBaseLineRebuild() {
        return DeviceConnector.getDeviceHelper().
                getSaveMeasureDataFlag();
    }

    /**
     * 设置设备代码，连接时按它选择记录仪
     *
     * @param code 设备代码
     */
    protected static void setDeviceCode(int code) {
        // The code is stored through the helper's setDisplayMode, which the connector uses to pick
        // the recorder on connect.
        DeviceConnector.getDeviceHelper().
                setDisplayMode(code);
    }

    /**
     * 连接设备
     * <br/>
     *
     * @param address 蓝牙地址
     * @param type    设备类型
     */
    protected static void connectDevice(String address, int type) {
        DeviceConnector.connectDevice(address, type);
    }

    /**
     * 初始化蓝牙搜索
     *
     * @param bluetoothCallback 蓝牙搜索回调函数
     */
    protected static BluetoothClient initBluetooth(EcgOpenApiCallback.BluetoothCallback bluetoothCallback) {
        // Returns the Bluetooth client the connector sets up, with scan results going to the given
        // callback.
        return DeviceConnector.initBluetooth(bluetoothCallback);
    }

    protected static boolean isBluetoothReady() {
        return DeviceConnector.isBluetoothReady();
    }

    /**
     * Silences lint's missing-permission warning for this call into the connector.
     */
    @SuppressLint("MissingPermission")
    protected static void enableBluetooth() {
        DeviceConnector.enableBluetooth();
    }

    protected static void startBluetoothScan() {
        DeviceConnector.startScan();
    }

    protected static void stopBluetoothScan() {
        DeviceConnector.stopScan();
    }

    /**
     * 判断用户是否处于登录状态
     *
     * @return 是否登录
     */
    protected final boolean isLoggedIn() {
        // Reflects the flag only, which can be true from stored credentials before the server has
        // confirmed them.
        return loggedIn.get();
    }

    /**
     * 登录到 OSDK 系统,不论登录成功还是失败均回调 LoginCallback
     *
     * @param userName 用户名
     * @param password 密码
     * @param callback 回调函数
     */
    protected final void login(String userName, String password, EcgOpenApiCallback.LoginCallback callback) {
        // Manual login: the caller's callback is used as given, and with no network it fails with
        // 10008 and no cached fallback.
        doLogin(userName, password, callback, false);
    }

    /**
     * 登录到 OSDK 系统,不论登录成功还是失败均回调 LoginCallback
     *
     * @param userName： 用户名
     * @param password： 密码
     * @param callback： 回调函数
     * @param autoLogin： 是否自动登录
     */
    private void doLogin(String userName, String password, EcgOpenApiCallback.LoginCallback callback,
                         boolean autoLogin) {
        // 启动过登录
        loginAttempted.set(true);

        // For auto-login the caller passes a null callback and AutoLoginCallback replaces it, so
        // the null test below still passes.
        EcgOpenApiCallback.LoginCallback cb = callback;
        if (autoLogin) {
            // 自动登录时调整登录回调
            cb = new AutoLoginCallback(context);
        }
        // An empty name or password, or a missing callback on a manual login, takes the else
        // branch.
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password) && cb != null) {
            // Checked after the input test, so uninitialized calls with bad input still clear the
            // session below.
            if (!initialized.get()) {
                // 未初始化
                cb.loginFailed(new LoginErr(10001));
            } else {
                // Online: the request runs on a new thread, and LoginTask calls the callback from
                // that thread.
                if (isNetworkConnected()) {
                    // 异步登录
                    new Thread(new LoginTask(this, userName, password, cb,
                            autoLogin)).start();
                } else {
                    // 网络不通
                    if (autoLogin) {
                        // 根据缓存判断
                        if (isCachedUserActive(userName)) {
                            // 缓存为用户激活过
                            cb.loginOk();
                        } else {
                            // Offline auto-login succeeds only for the same user name whose cached
                            // state is "1".
                            cb.loginFailed(new LoginErr(10008));
                        }
                    } else {
                        // 网络不通,登录失败
                        cb.loginFailed(new LoginErr(10008));
                    }
                }
            }
        } else {
            // The stored session is cleared even when only the callback was missing, so remembered
            // credentials are dropped too.
            loggedIn.set(false);
            sessionStore.clear();
            if (cb != null) cb.loginFailed(new LoginErr(10002));
        }
    }

    /**
     * 判断传入用户与缓存用户是否为同一用户
     *
     * @param userName 当前输入的用户名
     * @return boolean true 激活 /false 未激活
     */
    private boolean isCachedUserActive(String userName) {
        // 缓存为同一用户
        UserInfo cachedUser = sessionStore.getUserInfo();
        //noinspection RedundantIfStatement
        if (userName.equals(cachedUser.userName) && "1".equals(cachedUser.userState)) {
            // True only when the stored name equals userName exactly and the stored state is "1";
            // doLogin checks beforehand that userName is not empty.
            return true;
        }
        return false;
    }

    /**
     * 登出
     */
    protected final void logout() {
        // Clears the session only on a true-to-false transition; logging out while logged out does
        // nothing, and loginAttempted stays set.
        if (loggedIn.compareAndSet(true, false)) {
            sessionStore.clear();
        }
    }

    /**
     * 注册到 OSDK 系统
     *
     * @param registerInfo   注册信息
     * @param registerCallback 注册回调
     */
    protected final void register(RegisterInfo registerInfo, EcgOpenApiCallback.RegisterCallback registerCallback) {
        // A null info, or any checkParams result other than 30010, fails with 10002; with no
        // callback the failure is only logged.
        if (registerInfo == null || registerInfo.checkParams() != 30010) {
            if (registerCallback == null) {
                Log.e("registerUser", "RegisterCallback is null");
            } else {
                registerCallback.registerFailed(new RegisterErr(
                        10002));
            }
            return;
        }

        // 初始化失败
        if (!initialized.get()) {
            registerCallback.registerFailed(new RegisterErr(
                    10001));
            return;
        }

        // 网络异常
        if (!isNetworkConnected()) {
            registerCallback.registerFailed(new RegisterErr(
                    10008));
            return;
        }

        // 异步注册
        new Thread(new RegisterTask(this, registerInfo, registerCallback)).start();

    }

    /**
     * @return 是否有有效的用户
     */
    private boolean hasActiveUser() {
        // Same "1" state test as isCachedUserActive, but without matching a user name.
        UserInfo user = sessionStore.getUserInfo();
        //noinspection RedundantIfStatement
        if (user == null || !"1".equals(user.userState)) {
            // 无登录用户或用户无效
            return false;
        }
        return true;
    }

    /**
     * 给系统发送一份心电报告 发送完成后会回调 SendCallback.
     * <p/>
     * 参数 name、age 和 sex 不为空
     *
     * @param mainPCM      心电数据
     * @param deviceSn     设备SN
     * @param test         测试标志
     * @param name         姓名
     * @param age          年龄
     * @param sex          性别
     * @param remark       备注
     * @param sendCallback 回调函数
     */
    protected final void sendEcg(String mainPCM, String deviceSn, boolean test, String name,
                                 String age, String sex, String remark, EcgOpenApiCallback.SendCallback sendCallback) {
        // 回调接口为空
        if (sendCallback == null) {
            Log.e("sendEcg", "SendCallback is null");
            return;
        }

        // Checks run in this order, so the callback gets only the first failing condition:
        // network, login, user state, patient fields, then the data file.
        if (!isNetworkConnected()) {
            // 网络不通
            sendCallback.sendFailed(new SendErr(
                    10008));
            return;
        }

        // Both flags are needed: loggedIn alone can come from stored credentials at init, while
        // loginAttempted shows a doLogin call has run.
        if (!(loggedIn.get() && loginAttempted.get())) {
            // 没有登陆过
            sendCallback.sendFailed(new SendErr(
                    10009));
            return;
        } else if (!hasActiveUser()) {
            // 无登录用户或用户无效
            sendCallback.sendFailed(new SendErr(
                    10012, sessionStore
                    .getStateMessage()));
            return;
        }

        // Name, age and sex are required; deviceSn and remark may be empty.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(age) || TextUtils.isEmpty(sex)) {
            sendCallback.sendFailed(new SendErr(
                    50001));
            return;
        }

        if (TextUtils.isEmpty(mainPCM) || !new File(mainPCM).exists()) {
            // 主数据文件为空
            sendCallback.sendFailed(
                    new SendErr(50002));
            return;
        }

        // 解析必要信息
        try (BufferedReader br = new BufferedReader(
                new FileReader(mainPCM))) {
            String startTime = String.valueOf(Long
                    .parseLong(br.readLine()));
            int frequency = Integer.parseInt(br
                    .readLine());
            // At most 61 seconds of samples are allowed: at 250 Hz maxSize is 15250 lines.
            int maxSize = frequency * 61;

            // 遍历一遍文件，计算最大可用size
            int size = 0;
            String line = null;
            // Counting stops at maxSize + 1, so an oversized file is not read to its end.
            while ((line = br.readLine()) != null) {
                size++;

                if (size > maxSize) {
                    break;
                }
            }

            br.close();

            if (size > maxSize) {
                // PCM 文件过大，提示再测一次
                sendCallback.sendFailed(
                        new SendErr(50006));
                return;
            }

            File file = new File(mainPCM);
            // Whole seconds, truncated: 7600 sample lines at 250 Hz give "30".
            String duration = String.valueOf(size
                    / frequency);
            // The digest is taken over the whole file, header included, before upload.
            String digest = CodecUtils.fileDigest(file);
            if (TextUtils.isEmpty(digest)) {
                // 获取文件摘要异常
                sendCallback.sendFailed(
                        new SendErr(50004));
                return;
            }

            // 异步上传
            new Thread(
                    new ReportSendTask(this, file, startTime,
                            duration, digest, deviceSn, test, name, age, sex, remark,
                            sendCallback)).start();

        } catch (FileNotFoundException e) {
            // 主数据文件为空
            sendCallback.sendFailed(
                    new SendErr(50002));
        } catch (IOException e) {
            // 读取PCM文件错误
            sendCallback.sendFailed(new SendErr(
                    50003));
        } catch (NumberFormatException e) {
            // PCM 文件头错误
            sendCallback.sendFailed(new SendErr(
                    50005));
        } catch (Exception e) {
            // FileNotFoundException is caught before its superclass IOException, and anything
            // else, such as an ArithmeticException when a header of 0 Hz is followed by no
            // samples, ends here.
            sendCallback.sendFailed(new SendErr(
                    10011));
        }

    }

    /**
     * 向系统查询一份心电报告 查询完成后会回调 QueryCallback
     * @param reportId      报告reportId
     * @param queryCallback 回调函数
     */
    protected final void queryEcg(String reportId, EcgOpenApiCallback.QueryCallback queryCallback) {
        // 回调接口为空
        if (queryCallback == null) {
            Log.e("queryEcg", "QueryCallback is null");
            return;
        }

        // Same order of checks as sendEcg: network, login, user state, then the report id.
        if (!isNetworkConnected()) {
            // 网络不通
            queryCallback.queryFailed(new QueryErr(
                    10008));
            return;
        }

        if (!(loggedIn.get() && loginAttempted.get())) {
            // 没有登陆过
            queryCallback.queryFailed(new QueryErr(
                    10009));
            return;
        } else if (!hasActiveUser()) {
            // 无登录用户或用户无效
            queryCallback.queryFailed(new QueryErr(
                    10012, sessionStore.
                    getStateMessage()));
            return;
        }

        if (TextUtils.isEmpty(reportId)) {
            // 查询参数不合法
            queryCallback.queryFailed(new QueryErr(
                    60001));
            return;
        }

        // The query runs on a new thread; the callback is called from ReportQueryTask.
        new Thread(new ReportQueryTask(this, reportId, queryCallback)).start();
    }

    /**
     * 系统回复一份心电报告 回复完成后会回调 ReplyCallback.
     *
     * @param reportId      记录报告id
     * @param replyConcent  回复内容
     * @param replyCallback 回调函数
     */
    protected final void replyEcg(String reportId, String replyConcent, EcgOpenApiCallback.ReplyCallback replyCallback) {
        // 回调接口为空
        if (replyCallback == null) {
            Log.e("replyEcg", "ReplyCallback is null");
            return;
        }

        // Network, login and user state are checked as in sendEcg, then the report id and the
        // reply text in that order.
        if (!isNetworkConnected()) {
            // 网络不通
            replyCallback.replyFailed(new ReplyErr(
                    10008));
            return;
        }

        if (!(loggedIn.get() && loginAttempted.get())) {
            // 没有登陆过
            replyCallback.replyFailed(new ReplyErr(
                    10009));
            return;
        } else if (!hasActiveUser()) {
            // 无登录用户或用户无效
            replyCallback.replyFailed(new ReplyErr(
                    10012, sessionStore.
                    getStateMessage()));
            return;
        }

        if (TextUtils.isEmpty(reportId)) {
            // 回复链接为空
            replyCallback.replyFailed(new ReplyErr(
                    70001));
            return;
        }

        if (TextUtils.isEmpty(replyConcent)) {
            // 回复内容为空
            replyCallback.replyFailed(new ReplyErr(
                    70002));
            return;
        }

        // The reply is sent from a new thread running ReportReplyTask.
        new Thread(new ReportReplyTask(this, reportId, replyConcent, replyCallback)).start();
    }

    /**
     * @param recordMode 记录模式，默认为 RECORD_MODE_30
     */
    protected final void startRecord(EcgOpenApiHelper.RECORD_MODE recordMode) {
        // 回调接口为空
        if (recordCallback == null) {
            // With no record callback no failure can be reported, so the call only logs;
            // setRecordCallback must come first.
            Log.e("startRecord", "RecordCallback is null");
            AppLogger.error(tag, "RecordCallback is null");
            return;
        }

        // Preconditions in order: init, login, active user, connected device, ECG data flowing,
        // and no recording already running.
        if (!initialized.get()) {
            // 初始化失败
            recordCallback.
                    startFailed(new CollectErr(
                            10001));
            return;
        }

        if (!(loggedIn.get() && loginAttempted.get())) {
            // 没有登陆过
            recordCallback.
                    startFailed(new CollectErr(
                            10009));
            return;
        }

        if (!hasActiveUser()) {
            // 无登录用户或用户无效
            recordCallback.
                    startFailed(new CollectErr(
                            10012, sessionStore
                            .getStateMessage()));
            return;
        }

        if (!DeviceConnector.isConnected()) {
            recordCallback.
                    startFailed(new CollectErr(
                            20003));
            AppLogger.error(tag, "记录失败：没有设备连接!");
            return;
        }

        // A connection alone is not enough; ECG data must already be arriving from the device.
        if (!DeviceConnector.isEcgReceiving()) {
            recordCallback.
                    startFailed(new CollectErr(
                            20004));
            AppLogger.error(tag, "记录失败：心电图数据可能还没有出来!");
            return;
        }

        if (DeviceConnector.isRecording()) {
            recordCallback.
                    startFailed(new CollectErr(
                            20005));
            AppLogger.error(tag, "记录失败：已经存在记录在运行!");
            return;
        }

        // 记录数大于365个时，删除排在前面的多余记录
        ArrayList<Record> records = recordStore.getRecords();
        // Keeps the store at 365 records before a new one starts: with 370 stored, deleteCount is
        // 5 and the records at indexes 0 to 4 lose their files and entries; which records go
        // depends on the order getRecords returns.
        int deleteCount = records.size() - 365;
        if (deleteCount > 0) {
            for (int i = 0; i < deleteCount; i++) {
                Record r = records.get(i);
                RecordFiles.deleteFiles(r);
                RecordFiles.deleteRecord(r);
            }
        }

        // The mode is stored before DeviceConnector.startRecord, so code that reads getRecordMode
        // during the recording sees the new value.
        EcgOpenApi.recordMode = recordMode;
        DeviceConnector.startRecord();
    }

    /**
     * 停止记录
     *
     * @return 是否停止成功，没有正在执行的采集任务时也为 true
     */
    protected final synchronized boolean stopRecord() {
        // synchronized, so two callers on this instance cannot run stopRecord at the same time.
        return DeviceConnector.stopRecord();
    }

    public static String getCacheDir() {
        return cacheDir;
    }

    /**
     * 是否正在采集数据
     *
     * @return 结果
     */
    protected static boolean isRecordActive() {
        return DeviceConnector.isRecording();
    }

    /**
     * 是否有设备连接
     *
     * @return 结果
     */
    protected static boolean hasDeviceConnection() {
        return DeviceConnector.isConnected();
    }

    protected static int getSampleRate() {
        return DeviceConnector.getSamplesPerSecond();
    }

    /**
     * -1 means there is no previous value yet.
     */
    private float lastProgress = -1;

    /**
     * 相对上一次数值的变化百分比
     *
     * @return 百分比
     */
    protected final int calcChangePercent(int index) {
        // The first call returns 0 and only stores the value. Later calls return the rounded
        // percent change from the previous value, e.g. 50 then 60 gives 20, and 60 then 45 gives
        // -25. The math is in float, so a previous value of 0 gives a saturated or zero result
        // instead of an exception.
        int result;
        if (lastProgress != -1) {
            result = Math.round((index - lastProgress) / lastProgress * 100);
        } else {
            result = 0;
        }
        lastProgress = index;
        return result;
    }

    /**
     * 动态记录模式
     *
     * @return 记录模式
     */
    public static EcgOpenApiHelper.RECORD_MODE getRecordMode() {
        // RECORD_MODE_30 until startRecord stores another mode.
        return recordMode;
    }
}
