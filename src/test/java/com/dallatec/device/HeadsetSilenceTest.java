package com.dallatec.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calnenex.device.DeviceHelper;
import com.dallatec.headset.jack.HeadsetRecorder;
import com.dallatec.stream.EcgManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A plain headset with a microphone: nothing answers on the line. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HeadsetRecorder.Speaker.class)
public class HeadsetSilenceTest {

	private final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	private void await(String message, long seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000;
		while (!messages.contains(message) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(messages + " lacks " + message, messages.contains(message));
	}

	@Test
	public void noAnswerTimesOutAndUnplugIsReported() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DeviceHelper.getInstance().setDisplayMode(200000);
		DeviceHelper.getInstance().init(app);
		EcgManager manager = DeviceHelper.getEcgManager();
		manager.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what + "/" + msg.arg1);
			}
		});
		HeadsetRecorder headset = HeadsetRecorder.plug(app, null);
		await("1001/4", 15);
		assertFalse(manager.isConnected());
		headset.unplug(app);
		await("1002/2", 5);
		assertEquals("[1002/1, 1001/4, 1002/2]", messages.toString());
		manager.getDevice().close();
	}
}
