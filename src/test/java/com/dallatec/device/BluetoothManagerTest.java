/*
 * Tests the Bluetooth link to a simulated recorder and the frame decoder underneath it. The first
 * test sends queries one by one to a BluetoothRecorder, with the Input sink logging each reply as
 * a line in arrival order; it then streams, and finally silences the recorder to check the
 * timeout. The second test feeds raw byte chunks through FrameDecoder into PacketBuffer and logs
 * packets and pause changes into one list. tearDown drops any recorder a test created.
 */
package com.dallatec.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dallatec.control.ControlCenter;
import com.dallatec.control.protocol.FrameDecoder;
import com.dallatec.control.protocol.PacketBuffer;
import com.dallatec.protocol.stream.DeviceInput;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {

	/**
	 * Held in a field so tearDown can drop it even when an assertion fails partway through.
	 */
	private BluetoothRecorder recorder;

	/** Records what the link hands on, one line each. */
	static final class Input implements DeviceInput {
		/**
		 * got is a synchronized list, and samples is changed only in the synchronized onEcgData;
		 * the test reads samples under the same lock.
		 */
		final List<String> got = Collections.synchronizedList(new ArrayList<String>());
		int samples;

		public void onDeviceIdData(short[] buffer) {
			got.add("id " + buffer.length);
		}

		public void onStopped() {
			got.add("event");
		}

		public void onDeviceInfoData(short[] buffer) {
			got.add("config " + java.util.Arrays.toString(buffer));
		}

		/**
		 * Type and status callbacks are ignored and add no line.
		 */
		public void onDeviceType(int type) {
		}

		public void onStatus(int type, short[] buffer) {
		}

		public synchronized void onEcgData(short[] data) {
			samples += data.length;
		}

		public void onFilterState(boolean enabled) {
			got.add("filter " + enabled);
		}

		public void onVersion(String version) {
			got.add("version " + version);
		}

		public void onStateChanged(boolean state) {
			got.add("paused " + state);
		}
	}

	@After
	public void tearDown() {
		if (recorder != null) {
			recorder.drop();
		}
	}

	@Test
	public void eachQueryGetsItsReplyAndAnUnansweredOneTimesOut() throws Exception {
		recorder = new BluetoothRecorder("B09150600001", "ECG-B09", "00:1B:10:09:00:01", 72, "B1.02");
		BluetoothManager link = new BluetoothManager(RuntimeEnvironment.getApplication());
		Input input = new Input();
		link.setDataCallback(input);
		link.init();
		link.setAddress(recorder.device.getAddress());
		assertTrue(link.start());
		assertTrue(link.requestDeviceId());
		assertTrue(link.requestVersion());
		assertTrue(link.requestSampleConfig());
		assertTrue(link.enableFilter());
		assertTrue(link.requestFilterState());
		assertTrue(link.disableFilter());
		assertTrue(link.requestFilterState());
		// Checked right after the calls, so each request has returned only once its reply was
		// handed on: six id values, the version, the recorder's CONFIG, then the two filter
		// states.
		assertEquals("[id 6, version B1.02, config " + java.util.Arrays.toString(RecorderProtocol.CONFIG)
				+ ", filter true, filter false]", input.got.toString());

		assertTrue(link.start());
		// While streaming, a query is refused at once and returns false.
		assertFalse("only stop may go out while streaming", link.requestVersion());
		Thread.sleep(200);
		assertTrue(link.stop());
		synchronized (input) {
			// After 200 ms of streaming, at least 20 samples must have arrived.
			assertTrue(input.samples >= 20);
		}

		// With answering off, requestVersion blocks for at least ControlCenter.timeoutMs before it
		// returns false.
		recorder.answering = false;
		long start = System.currentTimeMillis();
		assertFalse(link.requestVersion());
		assertTrue(System.currentTimeMillis() - start >= ControlCenter.timeoutMs);
	}

	@Test
	public void framerResumesAfterNoiseAndDropsBadChecksums() {
		PacketBuffer buffer = new PacketBuffer();
		final List<String> got = new ArrayList<>();
		buffer.setListener((cmd, value) -> got.add(cmd + " " + java.util.Arrays.toString(value)));
		FrameDecoder framer = new FrameDecoder(buffer);
		framer.setListener(paused -> got.add("paused " + paused));
		// good is command 19 with three shorts, where 0x4230 is 16944; bad is command 3 with its
		// last byte flipped; cut is the first three bytes of good.
		byte[] good = PacketBuffer.encode(19, (short) 0x4230, (short) -2, (short) 0);
		byte[] bad = PacketBuffer.encode(3, (short) 2);
		bad[bad.length - 1] ^= 1;
		byte[] cut = {good[0], good[1], good[2]};
		for (byte[] bytes : new byte[][]{{5, 6}, good, bad, cut, good}) {
			framer.feed(bytes, bytes.length);
		}
		// Neither the bad frame nor the cut prefix yields a packet, and the decoder still finds
		// the later good frame; each of the two packet lines sits between a paused true and a
		// paused false.
		assertArrayEquals(new String[]{"paused true", "19 [16944, -2, 0]", "paused false", "paused true",
				"19 [16944, -2, 0]", "paused false"}, got.toArray());
	}
}
