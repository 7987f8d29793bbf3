/*
 * Shared setup for the SDK tests. startCloud runs an OsdkCloud server on a free port and points
 * the SDK at it through a system property, and init then sets the SDK up with app credentials.
 * Each callback factory turns what the SDK reports into one string added to a synchronized list.
 * next reads that list, pumping the main looper through waitFor until an event arrives. signIn
 * chains register and login, so startCloud and init must have run first.
 */
package com.calnenex.osdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calnenex.osdk.beans.ConnectErr;
import com.calnenex.osdk.beans.LoginErr;
import com.calnenex.osdk.beans.RegisterErr;
import com.calnenex.osdk.beans.RegisterInfo;
import com.calnenex.osdk.net.api.client.ApiClient;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import cloud.OsdkCloud;

/**
 * Test helpers: the cloud stand-in on a free port with the SDK pointed at it, the SDK set up as an app does,
 * and callbacks that write what they get into a list.
 */
public final class Osdk {
    static final EcgOpenApiHelper helper = EcgOpenApiHelper.getInstance();

    private Osdk() {
    }

    static OsdkCloud startCloud() throws Exception {
        // Port 0 is passed so the server takes a free port, which getPort reads back.
        OsdkCloud cloud = new OsdkCloud(0);
        cloud.start();
        // A JVM-wide property, so it stays set until the next startCloud overwrites it.
        System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + cloud.getPort());
        return cloud;
    }

    static void init() {
        helper.initOsdk(RuntimeEnvironment.getApplication(), "app-id", "app-secret");
    }

    /** Runs the main looper until done. */
    static void waitFor(String what, long millis, BooleanSupplier done) throws InterruptedException {
        // Deadline in wall-clock time, checked once per round.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            // Fails the test once the deadline passes while the condition is still false.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Runs the tasks posted to the main looper, so callbacks posted to the main thread
            // reach the list.
            shadowOf(Looper.getMainLooper()).idle();
            // Leaves background threads time to work between polls.
            Thread.sleep(20);
        }
    }

    /** Waits for the next event a callback writes into the list, and returns it. */
    static String next(List<String> events) throws InterruptedException {
        waitFor("a callback", 10000, () -> !events.isEmpty());
        // Takes the oldest event, so events are read in the order they came; later ones stay for
        // the next call.
        return events.remove(0);
    }

    static List<String> events() {
        // Synchronized because callbacks may add from other threads while the test thread reads
        // and removes.
        return Collections.synchronizedList(new ArrayList<String>());
    }

    static EcgOpenApiCallback.LoginCallback login(List<String> events) {
        return new EcgOpenApiCallback.LoginCallback() {
            @Override public void loginOk() { events.add("loginOk"); }
            // The format is "loginFailed <code> <msg>", which tests compare as a whole string.
            @Override public void loginFailed(LoginErr err) { events.add("loginFailed " + err.getCode() + " " + err.getMsg()); }
        };
    }

    static EcgOpenApiCallback.ConnectCallback connect(List<String> events) {
        return new EcgOpenApiCallback.ConnectCallback() {
            @Override public void deviceSocketConnect(int sampleRate) { events.add("connect " + sampleRate); }
            @Override public void deviceSocketDisconnect(ConnectErr err) { events.add("disconnect " + err.getCode() + " " + err.getMsg()); }
        };
    }

    static EcgOpenApiCallback.RegisterCallback register(List<String> events) {
        return new EcgOpenApiCallback.RegisterCallback() {
            @Override public void registerOk() { events.add("registerOk"); }
            @Override public void registerFailed(RegisterErr err) { events.add("registerFailed " + err.getCode() + " " + err.getMsg()); }
        };
    }

    /**
     * Only the name and password vary; the other fields are fixed so every registration carries
     * the same profile.
     */
    public static RegisterInfo user(String name, String password) {
        RegisterInfo info = new RegisterInfo();
        info.userName = name;
        info.password = password;
        info.sex = "1";
        info.age = 40;
        info.phone = "13800138000";
        return info;
    }

    /** Registers the user and logs in. */
    static void signIn(String name, String password) throws InterruptedException {
        // A fresh list keeps these two events apart from those of any other callback.
        List<String> events = events();
        helper.registerUser(user(name, password), register(events));
        assertTrue(next(events).equals("registerOk"));
        helper.login(name, password, login(events));
        assertTrue(next(events).equals("loginOk"));
    }

}
