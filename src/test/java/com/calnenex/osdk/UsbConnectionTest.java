package com.calnenex.osdk;

import static com.calnenex.osdk.Osdk.helper;
import static com.calnenex.osdk.Osdk.next;
import static com.calnenex.osdk.Osdk.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.calnenex.osdk.beans.ConnectErr;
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
 * Connects the USB recorder through EcgOpenApiHelper, as the app does for the USB device type.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FtdiChip.Connection.class, FtdiChip.Permission.class})
public class UsbConnectionTest {
    OsdkCloud cloud;
    final List<String> connection = Osdk.events();

    @Before
    public void start() throws Exception {
        cloud = Osdk.startCloud();
        Osdk.init();
        helper.setConnectCallback(new EcgOpenApiCallback.ConnectCallback() {
            @Override public void deviceSocketConnect(int sampleRate) { connection.add("connect " + sampleRate); }
            @Override public void deviceSocketDisconnect(ConnectErr err) { connection.add("disconnect " + err.getCode() + " " + err.getMsg()); }
        });
    }

    @After
    public void stop() throws Exception {
        helper.close();
        helper.finishSdk();
        cloud.stop();
    }

    @Test
    public void theUsbRecorderConnectsAndUnpluggingItDisconnects() throws Exception {
        UsbRecorder recorder = new UsbRecorder("U09170100001", 72, "U1.00");
        recorder.plug();
        helper.notifyUSBDeviceAttach();
        helper.setDeviceType(EcgOpenApiHelper.DEVICE.CONNECT_TYPE_USB);
        helper.connectBluetooth(null, 0);
        assertEquals("connect 200", next(connection));
        assertEquals(EcgOpenApiHelper.DEVICE.CONNECT_TYPE_USB, helper.getDeviceType());
        assertEquals("U09170100001", helper.getDeviceSN());
        waitFor("ECG", 5000, DeviceConnector::isEcgReceiving);

        recorder.unplug();
        assertEquals("disconnect 80004 USB设备脱落", next(connection));
        assertFalse(helper.isDeviceConnected());
    }
}
