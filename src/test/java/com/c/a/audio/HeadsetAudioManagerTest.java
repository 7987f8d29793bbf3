package com.c.a.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dallatec.headset.jack.HeadsetRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HeadsetRecorder.Speaker.class)
public class HeadsetAudioManagerTest {

	private final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
	private final List<Short> samples = Collections.synchronizedList(new ArrayList<Short>());

	private HeadsetAudioManager manager(Application app) {
		HeadsetAudioManager manager = HeadsetAudioManager.getInstance(app);
		manager.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what + "/" + msg.arg1);
			}
		});
		manager.setAudioListener(new AudioListener() {
			@Override
			public void onSamples(short[] data) {
				for (short s : data) {
					samples.add(s);
				}
			}

			@Override
			public void onDeviceInfo(AudioResult result) {
				messages.add("info " + result.getDeviceId());
			}
		});
		return manager;
	}

	private void await(String message, long seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000;
		while (!messages.contains(message) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(messages + " lacks " + message, messages.contains(message));
	}

	/** The recorder's input is wired inverted: the handshake steps to the third polarity pair. */
	@Test
	public void pluggedRecorderConnectsAndStreams() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		HeadsetAudioManager manager = manager(app);
		HeadsetRecorder recorder = HeadsetRecorder.plug(app, "H17240300012");
		await("1003/1", 30);
		assertEquals("[1002/1, 1001/2, info H17240300012, 1003/1]", messages.toString());
		assertTrue(manager.isConnected());
		samples.clear();
		Thread.sleep(1000);
		assertTrue("samples " + samples.size(), samples.size() > 80);
		recorder.unplug(app);
		await("1002/2", 5);
		manager.close();
	}
}
