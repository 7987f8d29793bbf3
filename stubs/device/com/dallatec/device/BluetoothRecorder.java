package com.dallatec.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the ECG recorder on Bluetooth (a device, not code of this project), played through
 * Robolectric's Bluetooth shadows: the adapter's discovery finds it by name and address, and it
 * answers on the RFCOMM socket's streams in the recorders' byte protocol (RecorderProtocol). It stays
 * on when the phone closes the link, and takes a new one, until dropped.
 */
public final class BluetoothRecorder extends RecorderProtocol implements Runnable {

	public final BluetoothDevice device;
	/** False: the recorder takes commands but answers none. */
	public volatile boolean answering = true;
	private volatile boolean dropped = false;
	private OutputStream out;
	private final Handler main = new Handler(Looper.getMainLooper());

	/** The recorder the run's settings name (btecg.id), or null. */
	public static BluetoothRecorder play() {
		String id = System.getProperty("btecg.id");
		if (id == null) {
			return null;
		}
		BluetoothRecorder recorder = new BluetoothRecorder(id, System.getProperty("btecg.name", "ECG-" + id),
				System.getProperty("btecg.address", "00:1B:10:09:00:01"),
				Double.parseDouble(System.getProperty("btecg.bpm", "72")), System.getProperty("btecg.version", "B1.02"));
		recorder.battery = Integer.getInteger("btecg.battery", 3);
		return recorder;
	}

	public BluetoothRecorder(String id, String name, String address, double bpm, String version) {
		super(id, bpm, version);
		device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
		Thread thread = new Thread(this, "BluetoothRecorder " + address);
		thread.setDaemon(true);
		thread.start();
	}

	/** The recorder goes out of range: its link drops and it is found no more. */
	public void drop() {
		dropped = true;
	}

	/** Robolectric hands every device one socket, so on taking a link the recorder leaves a fresh one for the next. */
	@Override
	public void run() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		long discoveryEnd = 0;
		try {
			BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothManager.SERIAL_PORT);
			BluetoothSocket link = null;
			InputStream in = null;
			byte[] bytes = new byte[256];
			while (!dropped) {
				if (adapter.isDiscovering() && discoveryEnd == 0) {
					discoveryEnd = System.currentTimeMillis() + 500;
					broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
					// Only EXTRA_DEVICE is put here. A real ACTION_FOUND always also carries
					// EXTRA_CLASS, so a receiver that reads it gets null in this stub.
					broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
				} else if (discoveryEnd != 0 && (!adapter.isDiscovering() || System.currentTimeMillis() > discoveryEnd)) {
					discoveryEnd = 0;
					// Discovery is ended after 500 ms here, where a real adapter's inquiry scan
					// runs for about 12 seconds.
					adapter.cancelDiscovery();
					broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
				}
				if (link != null && !link.isConnected()) {
					link = null;
					streaming = false;
					out.close();
				}
				if (link == null && socket.isConnected()) {
					link = socket;
					in = shadowOf(link).getOutputStreamSink();
					out = shadowOf(link).getInputStreamFeeder();
					ShadowBluetoothDevice.reset();
					socket = device.createRfcommSocketToServiceRecord(BluetoothManager.SERIAL_PORT);
				}
				while (link != null && in.available() > 0) {
					feed(bytes, in.read(bytes, 0, Math.min(in.available(), bytes.length)));
				}
				if (streaming) {
					stream();
				}
				Thread.sleep(10);
			}
			if (link != null) {
				out.close();
			}
		} catch (IOException | InterruptedException e) {
			// the recorder is off
		}
	}

	private void broadcast(final Intent intent) {
		final Context context = RuntimeEnvironment.getApplication();
		main.post(() -> context.sendBroadcast(intent));
	}

	@Override
	void send(byte[] frame) throws IOException {
		out.write(frame);
		out.flush();
	}

	@Override
	void onLinkError() {
		dropped = true;
	}

	/** A command from the phone, answered while the recorder answers. */
	@Override
	public void onResponse(int cmd, short[] value) {
		if (answering) {
			super.onResponse(cmd, value);
		}
	}
}
