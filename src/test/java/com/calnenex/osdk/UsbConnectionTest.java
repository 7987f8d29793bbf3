/*
 * Tests the USB recorder path, with the FtdiChip classes shadowed so a UsbRecorder can be plugged
 * and unplugged in the test. Before each test a fresh OsdkCloud server and SDK setup run, connect
 * events go to a list, and USB is chosen as the device type. The first test shows a recorder with
 * the X-prefixed serial refused with 80003, then one with the U-prefixed serial connected at 200
 * Hz. The second test shows that unplugging a recorder that is streaming ECG ends the connection
 * with 80004. Teardown closes the connection, finishes the SDK, unplugs and stops the server.
 */
package com.calnenex.osdk;

import static com.calnenex.osdk.Osdk.helper;
import static com.calnenex.osdk.Osdk.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calnenex.osdk.connection.DeviceConnector;
import com.dallatec.device.FtdiChip;
import com.dallatec.device.UsbRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import cloud.OsdkCloud;

/**
 * The USB recorder through EcgOpenApiHelper: the device type picks it, only the SDK's own ids are kept.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FtdiChip.Connection.class, FtdiChip.Permission.class})
public class UsbConnectionTest {
    final List<String> connection = Osdk.events();
    OsdkCloud cloud;
    UsbRecorder recorder;

    @Before
    public void start() throws Exception {
        cloud = Osdk.startCloud();
        Osdk.init();
        helper.setConnectCallback(Osdk.connect(connection));
        // With USB chosen here, the connectBluetooth calls in the tests connect over USB.
        helper.setDeviceType(EcgOpenApiHelper.DEVICE.CONNECT_TYPE_USB);
    }

    @After
    public void stop() throws Exception {
        helper.close();
        helper.finishSdk();
        // Run even when the test has already unplugged the recorder.
        recorder.unplug();
        cloud.stop();
    }

    @Test
    public void aUsbRecorderConnectsAndOneWithAForeignIdIsDropped() throws Exception {
        recorder = new UsbRecorder("X09170100001", 72, "U1.00");
        recorder.plug();
        // Only this test sends the attach notice; the second test connects without it.
        helper.notifyUSBDeviceAttach();
        // The same connect call is used for USB, with no address and 0.
        helper.connectBluetooth(null, 0);
        assertEquals("disconnect 80003 非SDK专用设备", next(connection));
        // A refused device leaves the SDK disconnected.
        assertFalse(helper.isDeviceConnected());
        recorder.unplug();

        recorder = new UsbRecorder("U09170100001", 72, "U1.00");
        recorder.plug();
        helper.connectBluetooth(null, 0);
        // The event carries the sample rate, 200, which getEcgSample reports as well.
        assertEquals("connect 200", next(connection));
        assertTrue(helper.isDeviceConnected());
        assertEquals(EcgOpenApiHelper.DEVICE.CONNECT_TYPE_USB, helper.getDeviceType());
        assertEquals("U09170100001", helper.getDeviceSN());
        assertEquals(200, helper.getEcgSample());
        helper.close();
        // Closing from the app gives 80001.
        assertEquals("disconnect 80001 主动断开连接", next(connection));
    }

    @Test
    public void unpluggingTheUsbRecorderDisconnectsWith80004() throws Exception {
        recorder = new UsbRecorder("U09170100001", 72, "U1.00");
        recorder.plug();
        helper.connectBluetooth(null, 0);
        assertEquals("connect 200", next(connection));
        // Waits for a running ECG stream, so the unplug below cuts live data.
        Osdk.waitFor("ECG", 5000, DeviceConnector::isEcgReceiving);

        recorder.unplug();
        assertEquals("disconnect 80004 USB设备脱落", next(connection));
        assertFalse(helper.isDeviceConnected());
    }
}
