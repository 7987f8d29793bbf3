package com.dallatec.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.dallatec.control.ControlCenter;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * The device protocol over an RFCOMM (serial port profile) socket to the recorder's address. A
 * thread of its own reads the open link until it ends; handler messages 4, 5 and 6 tell the
 * session listener that the link is open, could not be opened, or has ended other than by close().
 */
@SuppressLint("MissingPermission")
public class BluetoothManager extends ControlCenter implements Runnable {

	/**
	 * The standard Serial Port Profile UUID.
	 */
	static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothAdapter adapter;
	private String address;
	private volatile BluetoothSocket socket;

	public BluetoothManager(Context context) {
		super(context);
	}

	public void init() {
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	/** The recorder's address, which {@link #start()} opens the link to. */
	public void setAddress(String address) {
		this.address = address;
	}

	@Override
	public void onStart() {
		// Any earlier link is closed first. Its reader thread then finds a different socket and
		// sends no 6.
		close();
		BluetoothSocket socket;
		try {
			// Discovery is cancelled before connecting, since it slows an RFCOMM connect.
			adapter.cancelDiscovery();
			socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SERIAL_PORT);
			socket.connect();
		} catch (IOException | RuntimeException e) {
			handler.sendEmptyMessage(5);
			return;
		}
		// Published only after connect() succeeds, so isConnected() and onSend() see only a
		// connected socket.
		this.socket = socket;
		handler.sendEmptyMessage(4);
		new Thread(this, "BluetoothManager " + address).start();
	}

	/** Reads the open link until it ends. */
	@Override
	public void run() {
		// Kept locally, so this thread reads only the socket it was started for.
		BluetoothSocket socket = this.socket;
		byte[] buffer = new byte[1024];
		try {
			InputStream in = socket.getInputStream();
			int len;
			while ((len = in.read(buffer)) != -1) {
				onBytes(buffer, len);
			}
		} catch (IOException e) {
			// the link ended
		}
		// Only the current socket reports 6. A socket replaced by close() or a new onStart() ends
		// with no message.
		if (this.socket == socket) {
			close();
			handler.sendEmptyMessage(6);
		}
	}

	@Override
	public void onSend(byte[] data) {
		BluetoothSocket socket = this.socket;
		if (socket != null) {
			try {
				socket.getOutputStream().write(data);
			} catch (IOException e) {
				// A failed write ends the link and reports 6. The reader then finds the field
				// changed and does not send 6 again.
				close();
				handler.sendEmptyMessage(6);
			}
		}
	}

	@Override
	public boolean isConnected() {
		BluetoothSocket socket = this.socket;
		return socket != null && socket.isConnected();
	}

	public void close() {
		BluetoothSocket socket = this.socket;
		// Cleared before closing, so the reader thread, unblocked by the close, sends no 6.
		this.socket = null;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
