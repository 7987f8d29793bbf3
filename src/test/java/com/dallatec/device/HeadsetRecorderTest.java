/*
 * Connects simulated headset recorders through DeviceHelper and EcgManager, then checks the
 * handshake's messages and the samples that reach the display listener. The handler acts as the
 * caller: on 1001/2 it checks the port type, on 1004 it applies the SampleConfig to the helper and
 * the controller, and on 1003/1 it starts the manager. It logs every message as what/arg1, or
 * what/class name for 1004. connect() runs the whole sequence, and await() drives the main looper
 * until a given message is logged.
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
import com.dallatec.comm.port.PortInfo;
import com.dallatec.headset.jack.HeadsetRecorder;
import com.dallatec.stream.EcgManager;
import com.dallatec.stream.SampleConfig;
import com.dallatec.stream.buffer.DisplayBufferReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The headset recorder connected as the SDK does (DeviceConnector and ConnectionHandler): the
 * helper attaches it for device code 200000, the handler applies its SampleConfig and starts the
 * display on device info. Its input is wired inverted, so the handshake steps to the third pair.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HeadsetRecorder.Speaker.class)
public class HeadsetRecorderTest {

	/**
	 * Counts ECG samples and keeps the last positive heart rate, using an atomic counter and a
	 * volatile field that the test's polling loop reads.
	 */
	static final class Receiver implements DisplayBufferReader.DisplayListener {
		final AtomicInteger samples = new AtomicInteger();
		volatile int heartRate;

		@Override public void onAccelerateVector(float v) { }
		@Override public void onAccelerate(short x, short y, short z) { }
		@Override public void onTemperature(short temperature) { }
		@Override public void onLeadOff(boolean off) { }
		@Override public void onBattery(int level) { }
		@Override public void onEcg(short[] data) { samples.addAndGet(data.length); }
		/**
		 * Rates of zero or below are ignored, so heartRate stays 0 until a real rate arrives; the
		 * wait loop depends on that.
		 */
		@Override public void onHeartRate(int hr) { if (hr > 0) heartRate = hr; }
		@Override public void onRR(int ms) { }
		@Override public void onEnd() { }
	}

	final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
	final Receiver receiver = new Receiver();
	EcgManager manager;

	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			messages.add(msg.what + "/" + (msg.what == 1004 ? msg.obj.getClass().getSimpleName() : msg.arg1));
			// Exceptions from applying the config are wrapped as AssertionError; the assertEquals
			// above throws an Error, which passes through unchanged.
			try {
				if (msg.what == 1001 && msg.arg1 == 2) {
					assertEquals(200000, ((PortInfo) msg.obj).type);
				} else if (msg.what == 1004) {
					// The config must be applied first, because getCurrent reads it back for the
					// params and the controller's applyConfig follows.
					SampleConfig.applyFrom((SampleConfig) msg.obj);
					DeviceHelper.applySampleParams(SampleConfig.getCurrent().getParams());
					manager.getController().applyConfig();
				} else if (msg.what == 1003 && msg.arg1 == 1 && manager.isConnected()) {
					manager.start();
				}
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
	};

	/**
	 * Idles the looper every 20 ms until message is logged or the given seconds pass, then fails
	 * with a list of what was logged.
	 */
	void await(String message, long seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000;
		while (!messages.contains(message) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(messages + " lacks " + message, messages.contains(message));
	}

	final Application app = RuntimeEnvironment.getApplication();

	HeadsetRecorder connect(String serialNumber) throws Exception {
		DeviceHelper helper = DeviceHelper.getInstance();
		helper.setDisplayMode(200000);
		helper.init(app);
		manager = DeviceHelper.getEcgManager();
		manager.setHandler(handler);
		manager.registerListeners(receiver);
		helper.connect(null, 0);
		HeadsetRecorder recorder = HeadsetRecorder.plug(app, serialNumber);
		await("1003/1", 30);
		// Exactly these four messages, in this order; the second connect in the later test must
		// produce the same four.
		assertEquals(Arrays.asList("1002/1", "1001/2", "1004/SampleConfig", "1003/1"), messages);
		// The serial number comes from the recorder that was plugged in.
		assertEquals(serialNumber, manager.getDevice().getSerialNumber());
		return recorder;
	}

	@Test
	public void pluggedRecorderConnectsAndItsSamplesReachTheDisplay() throws Exception {
		HeadsetRecorder recorder = connect("H17240300012");
		// The applied config gives 200 ECG samples a second.
		assertEquals(200, SampleConfig.getCurrent().getEcgSampleRate());
		long end = System.currentTimeMillis() + 8000;
		// Waits up to 8 s for a positive heart rate, which must then be 75 within 2.
		while (receiver.heartRate == 0 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(receiver.samples.get() > 0);
		assertEquals(75, receiver.heartRate, 2);
		recorder.unplug(app);
		manager.getDevice().close();
	}

	@Test
	public void aRecorderPluggedInAfterAnotherConnectsWithItsOwnSerialNumber() throws Exception {
		// The first recorder is unplugged and its 1002/2 awaited before the log is cleared, so the
		// second connect's four messages are checked on their own.
		connect("H17240300012").unplug(app);
		await("1002/2", 5);
		messages.clear();
		connect("H07231100008").unplug(app);
		manager.getDevice().close();
	}
}
