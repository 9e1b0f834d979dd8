/*
 * pairPrinter, start and tap are static so that PrintExample and ScannerTest can reuse them. setUp
 * pairs a fresh printer socket before each test. frame and pad build the exact bytes a test
 * expects. assertSent reads those bytes back from the shadow socket's sink and then checks that
 * nothing extra was written.
 */
package com.jaltanix.mqmobileapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives MainActivity as a user does, with a Robolectric paired device and its socket standing in
 * for the printer. Each print feeds more replies than frames, so an extra frame fails a test
 * rather than blocking it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The print test expects the size 1 line behind marker F0 padded to 25 values, and the size 3
	 * line behind F2 padded to 43.
	 */
	static final String RECEIPT = "<RECEIPT><LINE><SIZE>1</SIZE><TEXT>SHOP</TEXT></LINE>"
			+ "<LINE><SIZE>3</SIZE><TEXT>Tea 2.00</TEXT></LINE></RECEIPT>";

	private BluetoothSocket socket;
	private ShadowBluetoothSocket printer;

	/** Pairs one printer; Robolectric hands every RFCOMM connect this same socket. */
	static BluetoothSocket pairPrinter() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		// This UUID differs from the app's SPP UUID, so the tests rely on the shadow handing out
		// this socket whatever UUID is asked for.
		return device.createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	static ActivityController<MainActivity> start(String receipt) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(),
				MainActivity.class).putExtra(Intent.EXTRA_TEXT, receipt);
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	static void tap(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView()
				.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// get(0) throws if no view carries the text, so a renamed button fails the test here.
		found.get(0).performClick();
	}

	@Before
	public void setUp() throws Exception {
		socket = pairPrinter();
		printer = shadowOf(socket);
	}

	// 7E B2 <payload> 04 <XOR of every byte after 7E>
	private static byte[] frame(String payload) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x7E);
		// The checksum starts from the two fixed bytes after 7E. With an empty payload it stays
		// 0xB2 ^ 0x04 = 0xB6.
		int xor = 0xB2 ^ 0x04;
		out.write(0xB2);
		for (char c : payload.toCharArray()) {
			out.write(c);
			xor ^= c;
		}
		out.write(0x04);
		out.write(xor);
		return out.toByteArray();
	}

	private static String pad(String text, int width) {
		return String.format("%-" + width + "s", text);
	}

	private void assertSent(byte[]... frames) throws Exception {
		for (byte[] expected : frames) {
			byte[] sent = new byte[expected.length];
			int n = 0;
			// read may return fewer bytes than asked for, so the loop keeps reading until the
			// whole expected frame is filled.
			while (n < sent.length) {
				n += printer.getOutputStreamSink().read(sent, n, sent.length - n);
			}
			assertArrayEquals(expected, sent);
		}
		// A count of zero here means no bytes were sent beyond the listed frames.
		assertEquals(0, printer.getOutputStreamSink().available());
	}

	private void assertBlankLinesSent(byte[]... before) throws Exception {
		// Every print ends with four identical frames, each holding the marker and a space padded
		// to 25 values.
		byte[] blank = frame(pad("\u00F0 ", 25));
		ArrayList<byte[]> frames = new ArrayList<byte[]>();
		Collections.addAll(frames, before);
		Collections.addAll(frames, blank, blank, blank, blank);
		assertSent(frames.toArray(new byte[0][]));
	}

	@Test
	public void printSendsEachLineInItsFontThenFourBlankLines() throws Exception {
		// This print sends six frames, two for the lines and four blanks, which is well under the
		// sixteen zero replies fed here.
		printer.getInputStreamFeeder().write(new byte[16]);
		tap(start(RECEIPT).get(), "Print");

		assertBlankLinesSent(frame(pad("\u00F0SHOP", 25)),
				frame(pad("\u00F2Tea 2.00", 43)));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void longLineIsSplitIntoPrinterLinesAndFrames() throws Exception {
		printer.getInputStreamFeeder().write(new byte[16]);
		tap(start("<R><LINE><S>1</S><T>" + "x".repeat(130) + "</T></LINE></R>").get(),
				"Print");

		// Five lines of 24 and one of 10, each behind its marker, padded to six 25-value lines
		String payload = pad(("\u00F0" + "x".repeat(24)).repeat(5) + "\u00F0"
				+ "x".repeat(10), 150);
		// 5 × (1 + 24) + 1 + 10 = 136 values, padded to 150. The first frame carries 125 of them,
		// five full lines, and the second carries the last 25: the marker, ten x and fourteen
		// spaces.
		assertBlankLinesSent(frame(payload.substring(0, 125)),
				frame(payload.substring(125)));
	}

	@Test
	public void everyLineIsKeptInDocumentOrder() {
		// The child tags here are S and D rather than SIZE and TEXT. One receipt has newlines
		// between its lines and the other nests them in HEAD and BODY, and both must still yield A
		// then B.
		String[] receipts = {
				"<R>\n<LINE><S>1</S><D>A</D></LINE>\n<LINE><S>3</S><D>B</D></LINE>\n</R>",
				"<RECEIPT><HEAD><LINE><S>1</S><D>A</D></LINE></HEAD>"
						+ "<BODY><LINE><S>3</S><D>B</D></LINE></BODY></RECEIPT>" };
		for (String receipt : receipts) {
			PrintReceipt parsed = new PrintReceipt(start(receipt).get());

			assertEquals(2, parsed.arrPrintLine.size());
			assertEquals(1, parsed.arrPrintLine.get(0).size);
			assertEquals("A", parsed.arrPrintLine.get(0).data);
			assertEquals(3, parsed.arrPrintLine.get(1).size);
			assertEquals("B", parsed.arrPrintLine.get(1).data);
		}
	}

	@Test
	public void textThatIsNotXmlPrintsOnlyTheBlankLines() throws Exception {
		printer.getInputStreamFeeder().write(new byte[16]);
		tap(start("SHOP Tea 2.00").get(), "Print");

		assertBlankLinesSent();
	}

	@Test
	public void printerFaultShowsItsToast() throws Exception {
		// The first reply is 0x41 instead of zero, and the test expects the toast text below for
		// it.
		printer.getInputStreamFeeder().write(0x41);
		printer.getInputStreamFeeder().write(new byte[16]);
		tap(start(RECEIPT).get(), "Print");

		assertEquals("ERROR...PAPER OUT", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resetSendsTheFingerprintResetFrame() throws Exception {
		tap(start(RECEIPT).get(), "Reset fingerprint reader");

		// The payload is empty and the command byte is BB, so the checksum is 0xBB ^ 0x04 = 0xBF.
		assertSent(new byte[] { 0x7E, (byte) 0xBB, 0x04, (byte) 0xBF });
	}

	@Test
	public void leavingTheAppClosesThePrinterLink() throws Exception {
		printer.getInputStreamFeeder().write(new byte[16]);
		ActivityController<MainActivity> controller = start(RECEIPT);
		tap(controller.get(), "Print");
		// The link stays open after printing because MainActivity caches it.
		assertTrue(socket.isConnected());

		controller.destroy();
		assertFalse(socket.isConnected());
	}

	@Test
	public void failedConnectSaysSoAndSendsNothing() throws Exception {
		// Closing the socket first makes the app's connect fail, as the expected toast shows.
		socket.close();
		tap(start(RECEIPT).get(), "Print");

		assertEquals("Unable to connect device", ShadowToast.getTextOfLatestToast());
		// With no frames listed, this only checks that nothing reached the printer.
		assertSent();
	}

	@Test
	public void printWithNoPairedDeviceSaysSo() throws Exception {
		// This replaces the single bonded printer that setUp paired.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
				Collections.<BluetoothDevice> emptySet());
		tap(start(RECEIPT).get(), "Print");

		assertEquals(RuntimeEnvironment.getApplication().getString(
				R.string.none_paired), ShadowToast.getTextOfLatestToast());
	}
}
