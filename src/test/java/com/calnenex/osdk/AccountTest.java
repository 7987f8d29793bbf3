/*
 * Tests the account side of EcgOpenApiHelper against a cloud started for each test. The checks
 * cover init's argument and manifest-permission checks, the codes from RegisterInfo.checkParams,
 * registration, login, auto-login on the next start, logout, and login with the cloud stopped.
 * Callbacks built by Osdk append one line per result to an events list, which next() reads in
 * order. Teardown finishes the SDK and stops the cloud, so each test begins with its own init.
 */
package com.calnenex.osdk;

import static com.calnenex.osdk.Osdk.events;
import static com.calnenex.osdk.Osdk.helper;
import static com.calnenex.osdk.Osdk.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.calnenex.osdk.beans.RegisterInfo;
import com.calnenex.osdk.net.api.client.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import cloud.OsdkCloud;

/**
 * initOsdk, registerUser and login through EcgOpenApiHelper against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    OsdkCloud cloud;

    @Before
    public void start() throws Exception {
        cloud = Osdk.startCloud();
    }

    @After
    public void stop() throws Exception {
        helper.finishSdk();
        cloud.stop();
    }

    @Test
    public void initOsdkChecksItsArgumentsAndTheManifestThenSetsUp() {
        try {
            // An empty app id is rejected with a RuntimeException whose message reads appId==null.
            helper.initOsdk(RuntimeEnvironment.getApplication(), "", "secret");
            fail();
        } catch (RuntimeException e) {
            assertEquals("initOsdk fail:appId==null", e.getMessage());
        }
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's shadow gives the app's mutable PackageInfo, so its requested permissions
        // can be swapped out. The saved array is restored before the init that must succeed.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        String[] permissions = info.requestedPermissions;
        // This list leaves out MOUNT_UNMOUNT_FILESYSTEMS, and init names that permission in its
        // error.
        info.requestedPermissions = new String[]{"android.permission.ACCESS_NETWORK_STATE",
                "android.permission.ACCESS_WIFI_STATE", "android.permission.INTERNET"};
        try {
            Osdk.init();
            fail();
        } catch (RuntimeException e) {
            assertEquals("initOsdk fail: not register android.permission.MOUNT_UNMOUNT_FILESYSTEMS", e.getMessage());
        }
        info.requestedPermissions = permissions;
        Osdk.init();
        assertFalse(helper.isLogin());
        // The cache directory path is the assertion message, so a failure shows which path is not
        // a directory.
        assertTrue(EcgOpenApi.getCacheDir(), new java.io.File(EcgOpenApi.getCacheDir()).isDirectory());
        assertEquals("OSDK:2.1.0\nOSDK_JAR:1.5.13\nMODULE:1.0.0", EcgOpenApiHelper.getOsdkVer());
    }

    @Test
    public void registerUserChecksItsParamsThenRegistersANewNameOnly() throws Exception {
        Osdk.init();
        // Each step repairs the field that just failed and breaks the next one. In turn: an empty
        // user name gives 30011, a 33-character password 30012, age 121 30013, that sex value
        // 30014, a 10-digit phone 30015 and an email without a domain 30016. 30010 means the
        // parameters pass, with age 0 and an empty phone accepted.
        RegisterInfo info = Osdk.user("", "pw");
        assertEquals(30011, info.checkParams());
        info.userName = "zhang";
        info.password = "012345678901234567890123456789012";
        assertEquals(30012, info.checkParams());
        info.password = "pw";
        info.age = 121;
        assertEquals(30013, info.checkParams());
        info.age = 0;
        info.sex = "男";
        assertEquals(30014, info.checkParams());
        info.sex = "2";
        info.phone = "1380013800";
        assertEquals(30015, info.checkParams());
        info.phone = "";
        info.email = "zhang@";
        assertEquals(30016, info.checkParams());
        info.email = "zhang@example.com";
        assertEquals(30010, info.checkParams());

        List<String> events = events();
        // With an empty password, registerUser reports 10002 through the callback. With the
        // password restored it registers, and registering the same name again gets 30017 even with
        // a different password.
        info.password = "";
        helper.registerUser(info, Osdk.register(events));
        assertEquals("registerFailed 10002 参数不合法", next(events));
        info.password = "pw";
        helper.registerUser(info, Osdk.register(events));
        assertEquals("registerOk", next(events));
        helper.registerUser(Osdk.user("zhang", "other"), Osdk.register(events));
        assertEquals("registerFailed 30017 用户名已被注册", next(events));
    }

    @Test
    public void loginChecksThePasswordAndRemembersTheSession() throws Exception {
        Osdk.init();
        List<String> events = events();
        helper.registerUser(Osdk.user("li", "secret"), Osdk.register(events));
        assertEquals("registerOk", next(events));

        // A wrong password gives 10003 and an empty one gives 10002; both leave the helper logged
        // out.
        helper.login("li", "wrong", Osdk.login(events));
        assertEquals("loginFailed 10003 用户名或密码错误", next(events));
        assertFalse(helper.isLogin());
        helper.login("li", "", Osdk.login(events));
        assertEquals("loginFailed 10002 参数不合法", next(events));

        // Auto-login is switched on before the successful login, and the next start logs in
        // without a call to login.
        helper.setAutoLogin(true);
        assertTrue(helper.isAutoLogin());
        helper.login("li", "secret", Osdk.login(events));
        assertEquals("loginOk", next(events));
        assertTrue(helper.isLogin());

        // The next start logs in by itself and says so with a broadcast.
        helper.finishSdk();
        List<String> broadcasts = events();
        // The receiver is registered before Osdk.init so that the login broadcast sent during init
        // is caught. It records the code and the message, and code 0 comes with a successful
        // login.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getIntExtra("code", -1) + " " + intent.getStringExtra("msg"));
            }
        }, new IntentFilter(EcgOpenApiHelper.ECG_LOGIN_MESSAGE));
        Osdk.init();
        assertEquals("0 登录成功", next(broadcasts));
        assertTrue(helper.isLogin());

        helper.loginOut();
        assertFalse(helper.isLogin());
        helper.setAutoLogin(false);
        assertFalse(helper.isAutoLogin());

        // With the cloud stopped, login fails through the callback with 10008.
        cloud.stop();
        helper.login("li", "secret", Osdk.login(events));
        assertEquals("loginFailed 10008 网络异常", next(events));
        System.clearProperty(ApiClient.BASE_URL_PROPERTY);
    }
}
