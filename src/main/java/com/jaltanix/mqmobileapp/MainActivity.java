/*
 * Copies the launching intent's text into the static PrintData and opens one printer link on first
 * need. The Print and Reset handlers then share that link, and the Scan handler only starts
 * Scanner. connectPrinter caches the ConnectedThread that BluetoothChatService returns, and
 * onDestroy stops the service, which cancels that thread.
 */
package com.jaltanix.mqmobileapp;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.util.Set;

public class MainActivity extends Activity {
	private static final String TAG = "MainActivity";

	// The receipt XML that PrintReceipt parses
	public static String PrintData = "";

	private BluetoothChatService btChatService;
	private ConnectedThread connectedThread = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		String receipt = getIntent().getStringExtra(Intent.EXTRA_TEXT);
		// PrintData is static, so each new MainActivity replaces the receipt held by the one
		// before it.
		PrintData = receipt != null ? receipt : "";
		btChatService = new BluetoothChatService(this);
	}

	public void OnPrintButtonClick(View view) {
		Log.d(TAG, "OnPrintButtonClick");
		if (connectPrinter()) {
			connectedThread.printReceipt(new PrintReceipt(this));
		}
	}

	public void OnResetButtonClick(View view) {
		Log.d(TAG, "OnResetButtonClick");
		if (connectPrinter()) {
			connectedThread.FPReset();
		}
	}

	public void OnScanButtonClick(View view) {
		Log.d(TAG, "OnScanButtonClick");
		startActivity(new Intent(this, Scanner.class));
	}

	// The first paired device is the printer; its link is kept for later prints and resets
	private boolean connectPrinter() {
		// Once a link exists, later taps reuse it and do not connect again.
		if (connectedThread == null) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			Set<BluetoothDevice> paired = adapter != null ? adapter
					.getBondedDevices() : null;
			if (paired == null || paired.isEmpty()) {
				Toast.makeText(this, R.string.none_paired, Toast.LENGTH_LONG)
						.show();
				return false;
			}
			// The Set interface defines no order, so with several bonded devices this code does
			// not fix which one is used.
			connectedThread = btChatService.connect(paired.iterator().next());
		}
		// A failed connect leaves connectedThread null, so the next tap tries to connect again.
		return connectedThread != null;
	}

	@Override
	protected void onDestroy() {
		btChatService.stop();
		super.onDestroy();
	}
}
