/*
 * Checks that a headset whose identity and line settings are supplied in advance starts without
 * being queried during the handshake. The test sets up the GalriZo adapter through configure and
 * sendData, plugs in a simulated headset with a different serial number, then idles the main
 * looper until 1003/1 is logged or 15 s pass. It compares the full message sequence and the device
 * id the adapter keeps.
 */
package com.dallatec.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calnenex.device.DeviceHelper;
import com.dallatec.headset.jack.HeadsetRecorder;
import com.dallatec.stream.SampleConfig;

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
 * A headset known from before: configure gives its line levels and sendData its type and serial
 * number, so the handshake starts it at once and asks nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HeadsetRecorder.Speaker.class)
public class HeadsetFastStartTest {

	final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	@Test
	public void configureAndSendDataStartTheKnownHeadset() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DeviceHelper.getInstance().setDisplayMode(200000);
		DeviceHelper.getInstance().init(app);
		// The cast relies on init having attached a GalriZoAdapter for display mode 200000.
		GalriZoAdapter adapter = (GalriZoAdapter) DeviceHelper.getEcgManager().getDevice();
		adapter.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message 1004 is logged with its SampleConfig's ECG rate, every other one with
				// arg1, as in "1004/200".
				messages.add(msg.what + "/" + (msg.what == 1004 ? ((SampleConfig) msg.obj).getEcgSampleRate() : msg.arg1));
			}
		});
		adapter.configure(true, false, 0);
		adapter.sendData(2, "H17240300099");
		HeadsetRecorder.plug(app, "H17240300012");
		long end = System.currentTimeMillis() + 15000;
		while (!messages.contains("1003/1") && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// The rate message 1004 with 200 comes both before and after 1002/1 and 1001/2.
		assertEquals(Arrays.asList("1004/200", "1002/1", "1001/2", "1004/200", "1003/1"), messages);
		assertTrue(adapter.isConnected());
		// taken as given: the headset was not asked
		assertEquals("H17240300099", adapter.getDeviceId());
		// DeviceHelper is reached through getInstance, so the adapter is closed here rather than
		// left open.
		adapter.close();
	}
}
