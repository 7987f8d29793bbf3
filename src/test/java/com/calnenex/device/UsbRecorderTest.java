/*
 * Drives a USB recorder through the DeviceHelper connect path under Robolectric, with the serial
 * connection and the permission shadowed. Setup plugs the recorder, gives the EcgManager a handler
 * and a listener, connects, and then waits until the handler has logged the device-info message
 * "1003/1". Each test then checks one thing: the logged message sequence and the live stream, the
 * filter-mode round trip, or the unplug path. Teardown releases the manager, closes its device and
 * stops it.
 */
package com.calnenex.device;

import static com.calnenex.device.DemoRecorderTest.run;
import static com.calnenex.device.DemoRecorderTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dallatec.device.FtdiChip;
import com.dallatec.device.UsbRecorder;
import com.dallatec.stream.EcgManager;
import com.dallatec.stream.GalriZo;
import com.dallatec.stream.SampleConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Connects the USB recorder as the SDK does for the USB device type: DeviceHelper creates the
 * USB recorder, which asks for permission, opens the serial link, reads the id and sample
 * configuration and starts the stream; the handler applies the configuration and starts the
 * display on device info.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FtdiChip.Connection.class, FtdiChip.Permission.class})
public class UsbRecorderTest {

	// Each handler message is logged as "what/arg1", or as "what/ClassName" for 1004, so a test
	// can compare a whole sequence with list equality. The list is synchronized, so waitFor's
	// checks and the handler's appends go through one lock.
	final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
	final DemoRecorderTest.Receiver receiver = new DemoRecorderTest.Receiver();
	// The recorder has an id, 72 and a version string. The first test checks the id against the
	// device info and checks 72 against the heart rate, within 2.
	final UsbRecorder recorder = new UsbRecorder("U09170100001", 72, "U1.00");
	EcgManager manager;

	// Any exception in the handler is rethrown as an AssertionError, so that a failed apply or
	// start fails the test instead of being lost.
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			messages.add(msg.what + "/" + (msg.what == 1004 ? msg.obj.getClass().getSimpleName() : msg.arg1));
			try {
				if (msg.what == 1004) {
					SampleConfig.applyFrom((SampleConfig) msg.obj);
					manager.getController().applyConfig();
				} else if (msg.what == 1003 && msg.arg1 == 1 && manager.isConnected()) {
					manager.start();
				}
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
	};

	@Before
	public void connect() throws Exception {
		// Plugging comes first, so a device is present when helper.connect asks for permission and
		// opens the link.
		recorder.plug();
		DeviceHelper helper = DeviceHelper.getInstance();
		// The first test reads 400000 back as the device code.
		helper.setDisplayMode(400000);
		helper.init(RuntimeEnvironment.getApplication());
		manager = DeviceHelper.getEcgManager();
		// The handler and the receiver are set before connect so that no connection message or
		// sample is missed. The handler reads manager, which is assigned on the line above.
		manager.setHandler(handler);
		manager.registerListeners(receiver);
		helper.connect(null, 0);
		// Setup waits up to 5000 ms for the device-info message before any test body runs.
		waitFor("device info", 5000, () -> messages.contains("1003/1"));
	}

	@After
	public void disconnect() {
		manager.release();
		manager.getDevice().close();
		manager.stop();
	}

	@Test
	public void pluggedInItConnectsAndItsSamplesReachTheDisplayListener() throws Exception {
		// List equality also fixes the order of the four messages that setup produced.
		assertEquals(Arrays.asList("1002/1", "1001/2", "1004/SampleConfig", "1003/1"), messages);
		assertEquals("U09170100001", manager.getDeviceInfo().getDeviceId());
		assertEquals(400000, manager.getDeviceInfo().getDeviceCode());
		assertEquals(200, SampleConfig.getCurrent().getEcgSampleRate());
		// The first 2500 ms are skipped. Samples are then counted over 2000 ms: at 200 Hz that is
		// 2 * 200 = 400, accepted within 400 / 10 = 40.
		run(2500);
		int before = receiver.samples.get();
		run(2000);
		assertEquals(2 * 200, receiver.samples.get() - before, 2 * 200 / 10);
		assertEquals(72, receiver.heartRate, 2);
		assertEquals(3, receiver.battery);
	}

	// As DeviceConnector.switchEcgMode and checkEcgStatus do, with the stream stopped: the recorder's 0.5 Hz
	// filter is read back as set.
	@Test
	public void filterModeRoundTripOnTheRecorder() {
		GalriZo device = manager.getDevice();
		// The mode requests run with the stream stopped, and the stream is started again at the
		// end so that teardown finds it running.
		assertTrue(device.stopStream());
		device.setRawMode(true);
		assertTrue(device.requestEcgMode());
		assertTrue(device.isFilterMode());
		device.setRawMode(false);
		assertTrue(device.requestEcgMode());
		assertFalse(device.isFilterMode());
		assertTrue(device.startStream());
	}

	@Test
	public void unpluggedItPostsTheDetachAndTheLinkLoss() throws Exception {
		// Setup's messages are cleared, so exactly the two new ones, the detach 1002/2 and the
		// link loss 1001/3, are waited for and compared.
		messages.clear();
		recorder.unplug();
		waitFor("detached", 2000, () -> messages.size() == 2);
		assertEquals(Arrays.asList("1002/2", "1001/3"), messages);
		assertFalse(manager.isConnected());
	}
}
