package com.dallatec.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dallatec.control.protocol.FrameDecoder;
import com.dallatec.control.protocol.PacketBuffer;
import com.dallatec.control.protocol.ResponseListener;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the ECG recorder on Bluetooth (a device, not code of this project), played through
 * Robolectric's Bluetooth shadows: the adapter's discovery finds it by name and address, and it
 * answers on the RFCOMM socket's streams in the byte protocol of ControlCenter, FrameDecoder and
 * CommandBytes: its id, sample configuration, version and filter state, and, once started, ECG
 * frames at 200 Hz of R peaks at the heart rate the run sets.
 */
public final class BluetoothRecorder implements Runnable, ResponseListener {

	/** Sample configuration words (code 25), as SampleConfigUtil reads them: one lead, 200 Hz, battery only. */
	static final short[] CONFIG = {0, 200, 200, 0, 8, 256};

	public final String id;
	public final BluetoothDevice device;
	private final double bpm;
	private final String version;
	/** False: the recorder takes commands but answers none. */
	public volatile boolean answering = true;
	private volatile boolean filterOn = false;
	private volatile boolean dropped = false;
	private boolean streaming = false;
	private long streamStart;
	private long sent;
	private OutputStream out;
	private final FrameDecoder decoder;
	private final Handler main = new Handler(Looper.getMainLooper());

	/** The recorder the run's settings name (btecg.id), or null. */
	public static BluetoothRecorder play() {
		String id = System.getProperty("btecg.id");
		return id == null ? null : new BluetoothRecorder(id, System.getProperty("btecg.name", "ECG-" + id),
				System.getProperty("btecg.address", "00:1B:10:09:00:01"),
				Double.parseDouble(System.getProperty("btecg.bpm", "72")), System.getProperty("btecg.version", "B1.02"));
	}

	public BluetoothRecorder(String id, String name, String address, double bpm, String version) {
		this.id = id;
		this.bpm = bpm;
		this.version = version;
		device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
		PacketBuffer buffer = new PacketBuffer();
		buffer.setListener(this);
		decoder = new FrameDecoder(buffer);
		Thread thread = new Thread(this, "BluetoothRecorder " + address);
		thread.setDaemon(true);
		thread.start();
	}

	/** The recorder goes out of range: its link drops and it is found no more. */
	public void drop() {
		dropped = true;
	}

	@Override
	public void run() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		long discoveryEnd = 0;
		try {
			BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothManager.SERIAL_PORT);
			InputStream in = shadowOf(socket).getOutputStreamSink();
			byte[] bytes = new byte[256];
			while (true) {
				if (adapter.isDiscovering() && discoveryEnd == 0) {
					discoveryEnd = System.currentTimeMillis() + 500;
					broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
					broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
				} else if (discoveryEnd != 0 && (!adapter.isDiscovering() || System.currentTimeMillis() > discoveryEnd)) {
					discoveryEnd = 0;
					adapter.cancelDiscovery();
					broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
				}
				if (dropped || out != null && !socket.isConnected()) {
					if (out != null) {
						out.close();
					}
					return;
				} else if (out == null && socket.isConnected()) {
					out = shadowOf(socket).getInputStreamFeeder();
				}
				while (out != null && in.available() > 0) {
					decoder.feed(bytes, in.read(bytes, 0, Math.min(in.available(), bytes.length)));
				}
				if (streaming) {
					stream();
				}
				Thread.sleep(10);
			}
		} catch (IOException | InterruptedException e) {
			// the recorder is off
		}
	}

	private void broadcast(final Intent intent) {
		final Context context = RuntimeEnvironment.getApplication();
		main.post(() -> context.sendBroadcast(intent));
	}

	/** Sends the samples due since the start, ten a frame of code 15 (handed on one by one). */
	private void stream() throws IOException {
		long due = (System.currentTimeMillis() - streamStart) * 200 / 1000;
		while (sent + 10 <= due) {
			short[] block = new short[10];
			for (int i = 0; i < 10; i++, sent++) {
				double beat = 60 / bpm;
				double t = (sent / 200.0) % beat - beat / 2;
				block[i] = (short) (2048 + Math.round(800 * Math.exp(-t * t / (2 * 0.012 * 0.012))));
			}
			send(PacketBuffer.encode(15, block));
		}
	}

	private void send(byte[] frame) throws IOException {
		out.write(frame);
		out.flush();
	}

	/** A command from the phone. */
	@Override
	public void onResponse(int cmd, short[] value) {
		if (!answering) {
			return;
		}
		try {
			switch (cmd) {
				case 16:
					streaming = value.length > 0 && value[0] == 1;
					streamStart = System.currentTimeMillis();
					sent = 0;
					break;
				case 18:
					short[] chars = new short[version.length()];
					for (int i = 0; i < chars.length; i++) {
						chars[i] = (short) version.charAt(i);
					}
					send(PacketBuffer.encode(18, chars));
					break;
				case 19:
					short[] words = new short[(id.length() + 1) / 2];
					for (int i = 0; i < id.length(); i++) {
						words[i / 2] |= (short) (id.charAt(i) << (i % 2 == 0 ? 8 : 0));
					}
					send(PacketBuffer.encode(19, words));
					break;
				case 26:
					send(PacketBuffer.encode(25, CONFIG));
					break;
				case 29:
					if (value.length > 0) {
						filterOn = value[0] == 1;
					} else {
						send(PacketBuffer.encode(29, (short) (filterOn ? 0 : 1)));
					}
					break;
				default:
					return;
			}
			send(PacketBuffer.encode(31, (short) 0));
		} catch (IOException e) {
			dropped = true;
		}
	}
}
