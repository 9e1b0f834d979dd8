/*
 * Opens an RFCOMM socket to a device using the Serial Port Profile UUID and wraps the connected
 * socket in a ConnectedThread. It keeps that thread so that stop can cancel it. If connecting
 * fails, it shows a toast and connect returns whatever thread was stored before, which is null on
 * a first attempt. Calling stop before any successful connect does nothing.
 */
package com.jaltanix.mqmobileapp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.UUID;

/**
 * This opens the RFCOMM link to the printer and hands it to a ConnectedThread.
 */
public class BluetoothChatService {
	private static final String TAG = "BluetoothChatService";

	// Serial Port Profile
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final Context ctx;
	private ConnectedThread mConnectedThread = null;

	public BluetoothChatService(Context context) {
		ctx = context;
	}

	/**
	 * Returns the new link, or null when the connect fails.
	 */
	public ConnectedThread connect(BluetoothDevice device) {
		Log.d(TAG, "connect to: " + device);
		try {
			BluetoothSocket socket = device
					.createRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();
			mConnectedThread = new ConnectedThread(socket, device, this, ctx);
		} catch (IOException e) {
			Log.e(TAG, "Unable to connect device", e);
			Toast.makeText(ctx, "Unable to connect device", Toast.LENGTH_LONG)
					.show();
		}
		return mConnectedThread;
	}

	public void stop() {
		Log.d(TAG, "stop");
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			// Clearing the field makes a second stop a no-op.
			mConnectedThread = null;
		}
	}
}
