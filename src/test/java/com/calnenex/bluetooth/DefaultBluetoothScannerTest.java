/*
 * Runs DefaultBluetoothScanner under Robolectric against a fake recorder and checks that the
 * listener hears start, the recorder's name and address, and end, with nothing else in between.
 */
package com.calnenex.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.dallatec.device.BluetoothRecorder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DefaultBluetoothScannerTest {

	private BluetoothRecorder recorder;

	@After
	public void tearDown() {
		// Runs after the test, so the recorder built there is dropped even when an assertion
		// fails.
		recorder.drop();
	}

	@Test
	public void scanReportsStartRecorderAndEnd() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		recorder = new BluetoothRecorder("B09150600001", "ECG-B09", "00:1B:10:09:00:01", 72, "B1.02");
		final List<String> events = new ArrayList<>();
		BluetoothScanner scanner = new DefaultBluetoothScanner(RuntimeEnvironment.getApplication());
		scanner.setListener(new BluetoothScanner.Listener() {
			@Override
			public void onStart() {
				events.add("start");
			}

			@Override
			public void onFinished() {
				events.add("end");
			}

			@Override
			public void onDeviceFound(BluetoothDevice device) {
				events.add(device.getName() + " " + device.getAddress());
			}
		});
		scanner.startScan();
		// Up to 100 rounds of a 20 ms sleep plus 20 ms of main-looper time, about 2 s in all; the
		// loop stops as soon as end is recorded.
		for (int i = 0; i < 100 && !events.contains("end"); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		// Matching the whole list's text checks the order and rules out duplicate or extra events.
		assertEquals("[start, ECG-B09 00:1B:10:09:00:01, end]", events.toString());
	}
}
