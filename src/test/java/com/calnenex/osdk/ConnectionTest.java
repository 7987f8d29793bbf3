/*
 * Starts the cloud, runs init and sets a connect callback that logs into the connection list
 * before each test, and closes, finishes and stops after it. One test connects the demo recorder
 * with connectBluetooth and checks its sample rate, serial, device type and close. The other
 * checks rrIndicator values and the baseline-rebuild switch.
 */
package com.calnenex.osdk;

import static com.calnenex.osdk.Osdk.helper;
import static com.calnenex.osdk.Osdk.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calnenex.device.DeviceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cloud.OsdkCloud;

/**
 * Connects recorders through EcgOpenApiHelper and reads and sets what they offer.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    OsdkCloud cloud;
    final List<String> connection = Osdk.events();

    @Before
    public void start() throws Exception {
        cloud = Osdk.startCloud();
        Osdk.init();
        helper.setConnectCallback(Osdk.connect(connection));
    }

    @After
    public void stop() throws Exception {
        helper.close();
        helper.finishSdk();
        cloud.stop();
    }

    @Test
    public void theDemoRecorderConnectsAndCloses() throws Exception {
        assertFalse(helper.isDeviceConnected());
        // The SDK's default is the Bluetooth recorder; a code that names no transport gives the demo.
        DeviceHelper.getInstance().setDisplayMode(1);
        helper.connectBluetooth("00:11:22:33:44:55", 1);
        assertEquals("connect 200", next(connection));
        assertTrue(helper.isDeviceConnected());
        assertEquals(200, helper.getEcgSample());
        assertEquals("H10000000001", helper.getDeviceSN());
        // The demo recorder is neither of the two device types.
        assertNull(helper.getDeviceType());
        helper.close();
        // A close from the app side gives code 80001 together with its message.
        assertEquals("disconnect 80001 主动断开连接", next(connection));
        assertFalse(helper.isDeviceConnected());
    }

    @Test
    public void rrIndicatorAndBaseline() throws Exception {
        // An interval of 800 ms gives 0. Longer intervals give positive values and shorter ones
        // negative values, pinned here at 1000 -> 25 and 500 -> -50.
        assertEquals(0, helper.rrIndicator(800));
        assertEquals(25, helper.rrIndicator(1000));
        assertEquals(-50, helper.rrIndicator(500));

        helper.setOpenBaseLineRebuild(true);
        assertTrue(helper.getBaseLineRebuildIsOpen());
        helper.setOpenBaseLineRebuild(false);
        assertFalse(helper.getBaseLineRebuildIsOpen());
    }
}
