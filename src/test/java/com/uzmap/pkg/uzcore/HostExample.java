package com.uzmap.pkg.uzcore;

import com.dallatec.device.FtdiChip;
import com.dallatec.device.UsbRecorder;
import com.dallatec.headset.jack.HeadsetRecorder;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts one module as the APICloud engine would. Run it with
 * mvn test -Dtest=HostExample -Dmodule=CLASS -Dcalls='NAME {JSON} NAME {JSON} ...'
 * (optional: -Dwait=SECONDS after each call, -Dgrant=false to refuse permission screens).
 * -Dheadset=SERIAL plugs the headset ECG recorder stand-in in before the first call.
 * -Dusbecg.id=ID plugs the USB ECG recorder stand-in in before the first call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HeadsetRecorder.Speaker.class, FtdiChip.Connection.class, FtdiChip.Permission.class})
public class HostExample {

	@Test
	public void start() throws Exception {
		final Host host = new Host();
		com.dallatec.device.BluetoothRecorder.play(); // the Bluetooth ECG recorder, when the run names it
		UsbRecorder.play(); // the USB ECG recorder plugged in, when the run names it (usbecg.id)
		host.grant = Boolean.parseBoolean(System.getProperty("grant", "true"));
		// Seconds to milliseconds: 1.5 gives 1500; the default is 5 s.
		long wait = (long) (Double.parseDouble(System.getProperty("wait", "5")) * 1000);
		UZModule module = host.module(System.getProperty("module"));
		String headset = System.getProperty("headset");
		if (headset != null) {
			// An empty serial plugs the headset in with null.
			HeadsetRecorder.plug(host.activity.getApplication(), headset.isEmpty() ? null : headset);
		}
		// With no calls the loop below ends at once.
		JSONTokener calls = new JSONTokener(System.getProperty("calls", ""));
		int printed = 0;
		// nextClean gives 0 at the end; back() returns the character it read to the name.
		while (calls.nextClean() != 0) {
			calls.back();
			// The name is the text before '{'; the value after it must be a JSON object, or the
			// cast fails.
			String name = calls.nextTo('{').trim();
			JSONObject params = (JSONObject) calls.nextValue();
			System.out.println("call " + name + " " + params);
			JSONObject result = host.call(module, name, params);
			if (result != null) {
				System.out.println("  sync result: " + result);
			}
			// Each call gets the full wait, counted from after the call returns.
			long end = System.currentTimeMillis() + wait;
			do { // the wait in real time too, for threads timed by the clock, answering what they start meanwhile
				host.run(50);
				Thread.sleep(50);
			} while (System.currentTimeMillis() < end);
			// Locked while reading, as answers may be added from other threads; printed carries
			// over so each reply is printed once.
			synchronized (host.replies) {
				for (; printed < host.replies.size(); printed++) {
					System.out.println("  success: " + host.replies.get(printed));
				}
			}
		}
	}
}
