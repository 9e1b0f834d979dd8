/*
 * Reuses MainActivityTest's helpers but swaps the shadow socket's output for a pipe, so the bytes
 * can be read after Print returns. It asserts nothing and fails only when a step throws.
 */
package com.jaltanix.mqmobileapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start in its host, Robolectric:
 * mvn -q test -Dtest=PrintExample -Dreceipt=/tmp/receipt.xml
 * It pairs a printer that answers 0x00 to each frame, starts MainActivity with the receipt, taps
 * Print and shows what reached the printer and the last toast, then taps Scan.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {

	@Test
	public void printThenScan() throws Exception {
		ShadowBluetoothSocket printer = shadowOf(MainActivityTest.pairPrinter());
		PipedOutputStream toPrinter = new PipedOutputStream();
		// Print runs fully before anything reads the pipe, so the 1 MiB buffer must hold the whole
		// output; a PipedOutputStream blocks its writer once the buffer is full.
		PipedInputStream printed = new PipedInputStream(toPrinter, 1 << 20);
		printer.setOutputStream(toPrinter);
		printer.getInputStreamFeeder().write(new byte[1000]);

		// Without -Dreceipt, getProperty gives null and Paths.get throws NullPointerException.
		String receipt = new String(Files.readAllBytes(Paths.get(System
				.getProperty("receipt"))), StandardCharsets.UTF_8);
		Activity main = MainActivityTest.start(receipt).get();
		MainActivityTest.tap(main, "Print");

		StringBuilder hex = new StringBuilder();
		while (printed.available() > 0) {
			hex.append(String.format(" %02X", printed.read()));
		}
		System.out.println("Frames sent to the printer:"
				+ hex.toString().replace(" 7E B2", "\n7E B2"));
		if (ShadowToast.shownToastCount() > 0) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}

		MainActivityTest.tap(main, "Scan");
		// Robolectric only records this intent, so Scanner itself is never created here.
		Intent next = shadowOf(main).getNextStartedActivity();
		System.out.println("Scan opened " + next.getComponent().getClassName());
	}
}
