/*
 * Drives the USB serial controller against simulated chips under Robolectric and checks what it
 * reports. Each test builds a controller through controller(), which writes listener callbacks and
 * handler message codes into one ordered events list and collects received bytes in data. The
 * assertions compare events with an exact sequence, so the order of callbacks and posted messages
 * matters. Handler messages show up only once the main looper is idled. Received bytes are polled
 * for with await, and both writing and reading data take its lock.
 */
package com.calnenex.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.dallatec.device.FtdiChip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The two FtdiChip nested classes are installed as Robolectric shadows for every test in this
 * class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FtdiChip.Connection.class, FtdiChip.Permission.class})
public class UsbSerialControllerTest {

	// Both the listener and the handler append here, so a single list shows callbacks and message
	// codes interleaved in the order they happened.
	private final List<String> events = new ArrayList<>();
	// Filled by the data listener and read by the assertions; both sides synchronize on this
	// object.
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	private UsbSerialController controller() {
		UsbSerialController controller = new UsbSerialController(RuntimeEnvironment.getApplication());
		// Only each message's what code is kept, as in "message 4"; it is added when the main
		// looper runs the message, not when it is posted.
		controller.setHandler(new Handler(Looper.getMainLooper(), msg -> events.add("message " + msg.what)));
		controller.setListener(new UsbSerialController.UsbListener() {
			@Override
			public void onDeviceFound() {
				events.add("found");
			}

			@Override
			public void onDeviceDetached() {
				events.add("detached");
			}
		});
		// Only the first len bytes of buf are copied.
		controller.setDataListener((buf, len) -> {
			synchronized (data) {
				data.write(buf, 0, len);
			}
		});
		return controller;
	}

	// Polls every 20 ms for at most 100 tries, about 2 s, then idles the main looper whether or
	// not the condition held, so a timeout fails only at the caller's assertion.
	private void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The recorder's chip plugged in: permission, open, bytes both ways, then unplugged. */
	@Test
	public void linkToTheChip() throws Exception {
		FtdiChip chip = new FtdiChip();
		chip.plug();
		UsbSerialController controller = controller();
		controller.start();
		shadowOf(Looper.getMainLooper()).idle();
		// Once the looper has run, start() has produced the listener's found followed by message
		// 4.
		assertEquals(List.of("found", "message 4"), events);
		assertTrue(controller.isConnected());

		byte[] bytes = new byte[150];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) i;
		}
		// The 150 bytes with values 0 to 149 travel from chip to host; the test waits until all of
		// them are in data before comparing.
		chip.toHost(bytes);
		await(() -> data.size() >= 150);
		synchronized (data) {
			assertArrayEquals(bytes, data.toByteArray());
		}
		controller.write(new byte[]{1, 2, 3});
		// The bytes are checked right after write returns, so they must already have reached the
		// chip by then.
		assertArrayEquals(new byte[]{1, 2, 3}, chip.received.toByteArray());

		chip.unplug();
		shadowOf(Looper.getMainLooper()).idle();
		// Unplugging appends detached and then message 6 after the earlier events.
		assertEquals(List.of("found", "message 4", "detached", "message 6"), events);
		assertFalse(controller.isConnected());
	}

	/** With two chips plugged in, the one granted is opened, whichever the list names first. */
	@Test
	public void theGrantedOfTwoChips() {
		FtdiChip one = new FtdiChip();
		FtdiChip two = new FtdiChip();
		one.plug();
		two.plug();
		android.hardware.usb.UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(android.hardware.usb.UsbManager.class);
		// The granted chip is whichever one the UsbManager's list does not name first, so the test
		// does not depend on the list's order.
		FtdiChip granted = manager.getDeviceList().values().iterator().next().equals(one.device) ? two : one;
		UsbSerialController controller = controller();
		controller.registerUsbReceiver();
		controller.requestConnection(granted.device);
		shadowOf(Looper.getMainLooper()).idle();
		controller.write(new byte[]{1, 2, 3});
		// The write lands on the granted chip, showing the controller opened the requested device
		// rather than the first one listed.
		assertArrayEquals(new byte[]{1, 2, 3}, granted.received.toByteArray());
		controller.close();
		one.unplug();
		two.unplug();
	}

	/** A refused permission and a phone with no recorder both fail with message 5. */
	@Test
	public void refusedOrAbsent() {
		FtdiChip chip = new FtdiChip();
		// This chip refuses permission, so open() still reports found but then fails with message
		// 5.
		chip.allowed = false;
		chip.plug();
		controller().open();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("found", "message 5"), events);

		chip.unplug();
		// With the chip unplugged, a fresh controller finds no device: only message 5 is logged,
		// without found.
		events.clear();
		controller().open();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("message 5"), events);
	}
}
