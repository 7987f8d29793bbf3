/*
 * Exercises the headset jack path with a headset that never answers, and the parts below it on
 * their own. The first test goes through DeviceHelper and EcgManager and waits for the handshake
 * to give up and for the unplug. The second blocks HeadsetMonitor's listener while the headset is
 * unplugged, to check that the unplug report is delayed rather than lost. The third restarts
 * HeadsetAudioManager quickly, then pauses and restarts an AudioInput while holding its lock.
 * messages collects the logged strings, and await() idles the main looper until one of them
 * appears.
 */
package com.dallatec.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.c.a.audio.HeadsetAudioManager;
import com.c.a.audio.HeadsetMonitor;
import com.calnenex.device.DeviceHelper;
import com.dallatec.headset.jack.HeadsetRecorder;
import com.dallatec.stream.EcgManager;
import com.galrizo.transport.audio.AudioInput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A plain headset with a microphone: nothing answers on the line. The jack's monitor, link and
 * input stopped and started again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HeadsetRecorder.Speaker.class)
public class HeadsetSilenceTest {

	private final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Idles the looper every 10 ms until message appears or the time runs out, then fails with
	 * everything logged so far.
	 */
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
		// Plugged with no serial number; the handshake must end with 1001/4 within 15 s, leaving
		// the manager unconnected.
		await("1001/4", 15);
		assertFalse(manager.isConnected());
		headset.unplug(app);
		await("1002/2", 5);
		// Nothing else is logged between the plug, the failure and the unplug.
		assertEquals("[1002/1, 1001/4, 1002/2]", messages.toString());
		manager.getDevice().close();
	}

	@Test
	public void anUnplugWhileThePlugIsReportedIsReportedAfterIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		CountDownLatch reporting = new CountDownLatch(1);
		CountDownLatch unplugged = new CountDownLatch(1);
		HeadsetMonitor monitor = new HeadsetMonitor(app);
		// The listener releases reporting and then blocks for up to 5 s on unplugged, so the
		// plug's report stays in progress while the unplug happens.
		monitor.setListener((headset, mic) -> {
			messages.add(headset + "/" + mic);
			reporting.countDown();
			try {
				unplugged.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		monitor.start();
		HeadsetRecorder headset = HeadsetRecorder.plug(app, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(reporting.await(5, TimeUnit.SECONDS));
		// The unplug happens while the first report is still blocked; the latch is released only
		// afterwards.
		headset.unplug(app);
		shadowOf(Looper.getMainLooper()).idle();
		unplugged.countDown();
		await("false/true", 3);
		// The plug's true/true comes first, and the unplug's false/true follows once the listener
		// returns.
		assertEquals("[true/true, false/true]", messages.toString());
		monitor.stop();
	}

	@Test
	public void aQuickCloseAndStartLeavesOneReaderAndTheInputRecording() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		HeadsetAudioManager audio = HeadsetAudioManager.getInstance(app);
		audio.startAudio();
		// The first start runs for 200 ms before the close and the immediate restart.
		Thread.sleep(200);
		audio.close();
		audio.startAudio();
		Thread.sleep(300);
		// one of each of the link's threads: the old reader has gone and left the new start's
		// line running
		Object[] threads = Thread.getAllStackTraces().keySet().stream().map(Thread::getName)
				.filter(n -> n.startsWith("YK-") && !n.startsWith("YK-Check")).sorted().toArray();
		audio.close();
		// The names were collected and sorted before this close, with YK-Check threads left out,
		// so each of the four link threads must appear exactly once.
		assertEquals("[YK-AudioIo-pcm2uart, YK-AudioService-readBytes, YK-IOinput, YK-IOoutput]",
				Arrays.toString(threads));

		HeadsetRecorder headset = HeadsetRecorder.plug(app, null);
		AtomicInteger reads = new AtomicInteger();
		AudioInput input = new AudioInput();
		// Every read handed to the sink adds one.
		input.setSink((buf, count) -> reads.incrementAndGet());
		input.start();
		// holding the input's lock keeps its reader, which has seen the pause, from releasing the
		// recorder until after the start
		synchronized (input) {
			input.pause();
			Thread.sleep(100);
			input.start();
		}
		// The count after the restart must grow within 200 ms, showing the input is reading again.
		int before = reads.get();
		Thread.sleep(200);
		input.pause();
		headset.unplug(app);
		assertTrue(reads.get() > before);
	}
}
