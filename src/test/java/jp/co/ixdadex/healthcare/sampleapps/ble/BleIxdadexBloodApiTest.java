/*
 * Tests the blood-pressure module's JavaScript calls through Host, which runs the looper, opens
 * screens, answers permission requests and collects the callback replies. The entries in READING
 * are system properties whose values reappear in the reported reading, so setUp and reading()
 * decide what a measurement returns. run turns the replies into "msgType:result" strings for
 * comparison. The tests cover the alert dialog, repeated measurements, default values, a wrong
 * PIN, a dropped connection, a scan that cannot start, and granted or refused permissions.
 */
package jp.co.ixdadex.healthcare.sampleapps.ble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;

import com.uzmap.pkg.uzcore.Host;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;

import blenativewrapper.BlePeripheral;
import jp.co.ixdadex.healthcare.sampleapps.ble.blesampleomron.BaseBleActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleIxdadexBloodApiTest {

    private static final String[] READING = {"bp.systolic", "bp.diastolic", "bp.mean", "bp.pulse", "bp.time", "bp.pin"};

    private Host host;
    private UZModule module;

    @Before
    public void setUp() throws Exception {
        // Clears the helper's static instance, so connection state does not carry over from one
        // test to the next.
        IxdadexBleHelp.sInstance = null;
        // The sixth value sets bp.pin, which a call's pinCode is checked against; a different
        // pinCode fails pairing.
        reading("128", "82", "97", "71", "2026-12-13 08:30:05", "155972");
        host = new Host();
        module = host.module(BleIxdadexBloodApi.class.getName());
    }

    @After
    public void tearDown() {
        // System properties outlive the test, so all of them are cleared here.
        for (String key : READING) {
            System.clearProperty(key);
        }
    }

    private static void reading(String... values) {
        for (int i = 0; i < values.length; i++) {
            // A null value removes the property, which makes that field absent from the reading.
            if (values[i] == null) {
                System.clearProperty(READING[i]);
            } else {
                System.setProperty(READING[i], values[i]);
            }
        }
    }

    private void grantAll() {
        // With these granted in advance, a call goes straight to scanning without opening the
        // permission screen.
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH);
    }

    /** Runs the looper; the reading is handed to JS on a thread of its own, so its reply is awaited. */
    private List<String> run(long millis, int replies) throws Exception {
        host.run(millis);
        // Waits up to 5 s of real time, polling every 10 ms, until at least the given number of
        // replies has arrived; on timeout it continues with what has arrived.
        for (long end = System.nanoTime() + 5_000_000_000L; host.replies.size() < replies && System.nanoTime() < end; ) {
            Thread.sleep(10);
        }
        List<String> types = new ArrayList<>();
        // The lock is held during iteration because the list is synchronized and the reading's
        // thread may add to it at the same time.
        synchronized (host.replies) {
            for (JSONObject reply : host.replies) {
                types.add(reply.getString("msgType") + ":" + reply.getString("result"));
            }
        }
        return types;
    }

    private JSONObject start(String userName, String pinCode) throws Exception {
        JSONObject params = new JSONObject();
        // putOpt leaves out a null value, so a bare call sends neither key.
        params.putOpt("userName", userName);
        params.putOpt("pinCode", pinCode);
        return host.call(module, "startOmeronBlood", params);
    }

    @Test
    public void showAlertShowsOneDialogAndOkAnswers() throws Exception {
        host.call(module, "showAlert", new JSONObject().put("msg", "测量完成"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("测量完成", shadowOf(dialog).getMessage().toString());

        // The OK button is pressed directly, and the looper runs so that the reply
        // {"buttonIndex":1} is delivered.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
        assertEquals("[{\"buttonIndex\":1}]", host.replies.toString());
    }

    @Test
    public void startReportsTheReadingAndASecondCallMeasuresAgain() throws Exception {
        grantAll();
        start("王芳", "155972");
        assertEquals("[MSG_IXDADEX_BLOOD_TEST_RESULT:SUCCESS]", run(4000, 1).toString());
        // The key is spelled "usernName" as the module returns it, and pulseRate is a string while
        // the pressures are numbers.
        assertEquals("{\"systolicVal\":128,\"diastolicVal\":82,\"meanApVal\":97,\"timestamp\":\"2026-12-13 08:30:05\","
                + "\"pulseRate\":\"71\",\"usernName\":\"王芳\"}", host.replies.get(0).getJSONObject("msgBody").toString());

        reading("141", "90", "107", "64", "2026-12-13 09:00:00");
        // Only five values are changed, so the PIN stays the same; a bare call reuses the earlier
        // user name and takes the new reading.
        start(null, null);
        assertEquals(2, run(4000, 2).size());
        assertEquals("{\"systolicVal\":141,\"diastolicVal\":90,\"meanApVal\":107,\"timestamp\":\"2026-12-13 09:00:00\","
                + "\"pulseRate\":\"64\",\"usernName\":\"王芳\"}", host.replies.get(1).getJSONObject("msgBody").toString());
    }

    @Test
    public void aBareCallUsesTheDefaultsAndAReadingMayLackThePulse() throws Exception {
        // Mean and pulse are cleared, and the pulse then appears as "----", like the user name
        // that is not given.
        reading("120", "80", null, null, "2026-01-02 03:04:05", "000000");
        grantAll();
        start(null, null);
        assertEquals("[MSG_IXDADEX_BLOOD_TEST_RESULT:SUCCESS]", run(4000, 1).toString());
        JSONObject body = host.replies.get(0).getJSONObject("msgBody");
        assertEquals("----", body.getString("usernName"));
        assertEquals("----", body.getString("pulseRate"));
        assertEquals("2026-01-02 03:04:05", body.getString("timestamp"));
    }

    @Test
    public void aWrongPinFailsTheConnectionAndTheNextCallStillConnects() throws Exception {
        grantAll();
        // This pinCode differs from bp.pin, so the connection fails with PairingFailed.
        start("王芳", "000000");
        assertEquals("[MSG_IXDADEX_BLOOD_CONNECT_RESULT:FAIL]", run(4000, 1).toString());
        assertEquals("PairingFailed", host.replies.get(0).getString("resultMsg"));

        // Replies accumulate, so the earlier failure comes first and the new success follows it.
        start("王芳", "155972");
        assertEquals("[MSG_IXDADEX_BLOOD_CONNECT_RESULT:FAIL, MSG_IXDADEX_BLOOD_TEST_RESULT:SUCCESS]", run(4000, 2).toString());
    }

    @Test
    public void afterADisconnectForAnErrorTheNextCallMeasuresAgain() throws Exception {
        grantAll();
        start("王芳", "155972");
        run(4000, 1);
        // The peripheral is read from a private field and disconnected with a communication error;
        // the following call must still take a measurement.
        IxdadexBleHelp help = IxdadexBleHelp.GetInstance();
        help.disconnect(ReflectionHelpers.<BlePeripheral>getField(help, "mTargetPeripheral"),
                BaseBleActivity.DisconnectReason.CommunicationError);
        host.run(100);

        start(null, null);
        assertEquals("[MSG_IXDADEX_BLOOD_TEST_RESULT:SUCCESS, MSG_IXDADEX_BLOOD_TEST_RESULT:SUCCESS]", run(4000, 2).toString());
    }

    @Test
    public void aScanThatCannotStartFailsTheSearch() throws Exception {
        grantAll();
        // Host turns Bluetooth on; turning it off here stops the scan from starting.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start("王芳", "155972");
        assertEquals("[MSG_IXDADEX_BLOOD_SEARCH_RESULT:FAIL]", run(4000, 1).toString());
    }

    @Test
    public void withoutPermissionsThePermissionScreenComesFirstAndOnlyOnce() throws Exception {
        // Without grantAll the call opens the permission screen; peek leaves it queued so that
        // Host.run can still open and answer it.
        start("王芳", "155972");
        assertEquals(jp.co.ixdadex.healthcare.sampleapps.ble.blesampleomron.CheckPermissionActivity.class.getName(),
                shadowOf(host.activity).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals("[BLE_REQUEST_PERMISSION:SUCCESS, MSG_IXDADEX_BLOOD_TEST_RESULT:SUCCESS]", run(4000, 2).toString());

        // The permissions are now granted, so the second call opens no screen and adds only a
        // measurement.
        start(null, null);
        assertEquals("[BLE_REQUEST_PERMISSION:SUCCESS, MSG_IXDADEX_BLOOD_TEST_RESULT:SUCCESS, MSG_IXDADEX_BLOOD_TEST_RESULT:SUCCESS]",
                run(4000, 3).toString());
    }

    @Test
    public void refusedPermissionsAreReportedAndNothingIsScanned() throws Exception {
        // Host answers the permission request with -1 for each permission, so only a failure is
        // reported.
        host.grant = false;
        start("王芳", "155972");
        assertEquals("[BLE_REQUEST_PERMISSION:FAIL]", run(4000, 1).toString());
    }
}
