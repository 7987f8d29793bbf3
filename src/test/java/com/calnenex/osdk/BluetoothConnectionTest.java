/*
 * Drives one BluetoothRecorder through EcgOpenApiHelper: discovery, connect, device type and
 * serial, the 0.5 Hz filter switch, close, and a second connect. The connect and discovery
 * callbacks append to a single events list, which next() reads in order. The cloud, the init and
 * the recorder are all created inside the test, and teardown closes the helper, finishes the SDK,
 * drops the recorder and stops the cloud.
 */
package com.calnenex.osdk;

import static com.calnenex.osdk.Osdk.helper;
import static com.calnenex.osdk.Osdk.next;
import static com.calnenex.osdk.Osdk.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;

import com.calnenex.osdk.beans.ConnectErr;
import com.calnenex.osdk.connection.DeviceConnector;
import com.dallatec.device.BluetoothRecorder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cloud.OsdkCloud;

/**
 * The Bluetooth recorder through EcgOpenApiHelper: found by discovery, connected as the dual-electrode
 * type, its 0.5 Hz filter switched, disconnected and connected again.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectionTest {
    OsdkCloud cloud;
    BluetoothRecorder recorder;

    @After
    public void stop() throws Exception {
        helper.close();
        helper.finishSdk();
        recorder.drop();
        cloud.stop();
    }

    @Test
    public void aRecorderIsFoundConnectedItsFilterSwitchedAndItConnectsAgain() throws Exception {
        List<String> events = Osdk.events();
        cloud = Osdk.startCloud();
        Osdk.init();
        // The test connects by this address, and getDeviceSN must return this serial.
        recorder = new BluetoothRecorder("B09150600001", "ECG-B09", "00:1B:10:09:00:01", 72, "B1.02");
        helper.setConnectCallback(new EcgOpenApiCallback.ConnectCallback() {
            @Override public void deviceSocketConnect(int sampleRate) { events.add("connect " + sampleRate); }
            @Override public void deviceSocketDisconnect(ConnectErr err) { events.add("disconnect " + err.getCode()); }
        });
        helper.createBluetoothDiscovery(new EcgOpenApiCallback.BluetoothCallback() {
            @Override public void foundNewDevice(BluetoothDevice device, int rssi) { events.add("found " + device.getAddress()); }
            @Override public void start() { events.add("start"); }
            @Override public void finished() { events.add("finished"); }
        });
        // Bluetooth is enabled before discovery starts.
        helper.enableBluetooth();
        assertTrue(helper.isSupportBluetooth());
        helper.startDiscovery();
        assertEquals("start", next(events));
        assertEquals("found 00:1B:10:09:00:01", next(events));
        helper.stopDiscovery();
        // "finished" is waited for and removed, which empties the list before the connect events
        // are read.
        waitFor("discovery end", 5000, () -> events.remove("finished"));

        // No device type set: the SDK connects a Bluetooth recorder by default.
        helper.connectBluetooth(recorder.device.getAddress(), BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // The connect callback carries the sample rate, here 200.
        assertEquals("connect 200", next(events));
        assertEquals(EcgOpenApiHelper.DEVICE.CONNECT_TYPE_BLUETOOTH_DUAL, helper.getDeviceType());
        assertEquals("B09150600001", helper.getDeviceSN());
        // The filter is switched only once ECG data is arriving, waiting up to 5000 ms for it.
        waitFor("ECG", 5000, DeviceConnector::isEcgReceiving);
        helper.set05hzFilter(true);
        assertTrue(helper.get05hzFilterIsOpen());
        helper.set05hzFilter(false);
        assertFalse(helper.get05hzFilterIsOpen());
        helper.close();
        // A close from the app side reports code 80001.
        assertEquals("disconnect 80001", next(events));

        // The recorder stays on: it takes a new link.
        helper.connectBluetooth(recorder.device.getAddress(), BluetoothDevice.DEVICE_TYPE_CLASSIC);
        assertEquals("connect 200", next(events));
    }
}
