/*
 * Drives a Bluetooth-connected thermal printer through the socket's raw streams. printReceipt
 * waits, then hands each PrintReceipt line to PrinterData, which turns the text into rows, each
 * led by a font code byte. SendPrint pads that buffer, cuts it into framed packets that end in an
 * XOR check byte, writes each packet and blocks on ReadPrinterresp for a one-byte status before
 * the next. FPReset sends a fixed frame in the same format, and each call sleeps or blocks the
 * caller for seconds.
 */
package com.jaltanix.mqmobileapp;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ListIterator;

/**
 * This thread runs during a connection with a remote device. It handles all
 * incoming and outgoing transmissions.
 */
class ConnectedThread extends Thread {
	private static final String TAG = "ConnectedThread";
	private final BluetoothSocket mmSocket;
	private final InputStream mmInStream;
	private final OutputStream mmOutStream;
	private BluetoothDevice device;
	private BluetoothChatService btChatService;
	String strStatus = null;

	int iPrint_local, totDataLen;

	public static int iEnroll = 0;

	public static int iPrint_resp = 0;

	int[] packetBuffer = new int[5000];

	String ComData = null;

	int noBytes = 0, ct = 0;
	private final Context ctx;

	int nofByts = 0, k = 0;

	byte[] fpDatabytes = null;

	byte ENROLL_ID = 0x21, ILV_OK = 0x00, ILVSTS_OK = 0, ILVSTS_HIT = 1,
			ILVSTS_NO_HIT = 2;

	File directory = null;

	@SuppressLint("NewApi")
	public ConnectedThread(BluetoothSocket socket, BluetoothDevice device,
			BluetoothChatService btChatService,Context c) {

		ctx = c;
		this.btChatService = btChatService;
		Log.d(TAG, "create ConnectedThread");
		mmSocket = socket;
		InputStream tmpIn = null;
		OutputStream tmpOut = null;
		this.setDevice(device);

		// Get the BluetoothSocket input and output streams
		try {
			if (socket != null) {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} else {
				System.out.println("Socket is closed by the server");
			}
		} catch (IOException e) {
			Log.e(TAG, "temp sockets not created", e);
		}

		// Both streams stay null when the socket is null or getting a stream throws, and every
		// later write or read goes through these fields.
		mmInStream = tmpIn;
		mmOutStream = tmpOut;
	}

	// Reset the Fingerprint reader
	public void FPReset() {
		// The last byte follows the same check rule as SendPrint: 0xBB XOR 0x04 gives 0xBF.
		byte[] reset = new byte[4];
		// Generate Packet for Reset Command
		reset[0] = 0x7E;
		reset[1] = (byte) 0xBB;
		reset[2] = 0x04;
		reset[3] = (byte) 0xBF;

		try {
			Thread.sleep(2000L);
			mmOutStream.write(reset);
			mmOutStream.flush();

			Thread.sleep(2000L);

		} catch (Exception ioe) {
			ioe.printStackTrace();
			Log.d(TAG, "IO Error");
		}
	}

	// Send Print data
	public void printReceipt(PrintReceipt ObjReceipt) {
		try {
			Thread.sleep(2000L);
		} catch (Exception ioe) {
			ioe.printStackTrace();
		}

		// Lines go out in list order with one PrinterData call each, so each line gets its own
		// packets and its own status reads.
		for (ListIterator<PrintReceipt.PrintLine> litr = ObjReceipt.arrPrintLine
				.listIterator(); litr.hasNext();) {
			PrintReceipt.PrintLine pLine = litr.next();
			PrinterData(pLine.data, pLine.size);
		}

		// Each blank line becomes 0xF0 and a space, which SendPrint pads to one 25-byte row, so
		// these calls feed four empty large-font rows.
		PrinterData(" ", 1);
		PrinterData(" ", 1);
		PrinterData(" ", 1);
		PrinterData(" ", 1);

	}

	@SuppressLint("NewApi")
	public void cancel() {
		try {
			mmSocket.close();
		} catch (IOException e) {
			Log.e(TAG, "close() of connect socket failed", e);
		}
	}

	public void setDevice(BluetoothDevice device) {
		this.device = device;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	private int PrinterData(String data, int Font) {
		int la = 0, j, i = 0;
		char[] tempBuffer = new char[Math.max(1000, data.length())];
		// Room for the text, one font byte per line and the line padding
		int[] dataBuffer = new int[Math.max(5000,
				data.length() + data.length() / 24 + 45)];
		System.out.println(data);

		// Convert data to char array
		data.getChars(0, data.length(), tempBuffer, 0);

		totDataLen = data.length();

		// Each pass writes one row: a font code, then up to 24 characters for large fonts or 42
		// for small ones, so rows are 25 or 43 entries. A 30-character font 1 line gives 0xF0, 24
		// chars, 0xF0, 6 chars, so i = 32.
		while (la < data.length()) {
			// Large Font
			if (Font == 1 || Font == 2) {
				if (Font == 1) {
					dataBuffer[i++] = 0xF0;
				} else if (Font == 2) {
					dataBuffer[i++] = 0xF1;
				}

				for (j = 0; j < 24; j++) {
					if (la < data.length()) {
						dataBuffer[i++] = tempBuffer[la++];
					} else {
						break;
					}
				}
			}
			// Small Font
			else if (Font == 3 || Font == 4) {
				if (Font == 3) {
					dataBuffer[i++] = 0xF2;
				} else if (Font == 4) {
					dataBuffer[i++] = 0xF3;
				}

				for (j = 0; j < 42; j++) {
					if (la < data.length()) {
						dataBuffer[i++] = tempBuffer[la++];
					} else {
						break;
					}
				}
			}
		}

		try {
			SendPrint(dataBuffer, i, Font);
		} catch (IOException e) {
			return 0;
		}

		return 1;
	}

	public int SendPrint(int[] pData, int pLength, int Font)
			throws IOException {

		int pInc = 0;
		int[] pBuff = new int[1000];
		int pPos = 0, lrc = 0;
		int iEvLength = 0, space = 0, i;

		int dataPack = 0;

		if (Font == 1 || Font == 2) {

			// A large-font packet holds five 25-byte rows (125) and a small-font one holds two
			// 43-byte rows (86). In the example, pLength 32 gives one packet.
			dataPack = pLength / 125;
			dataPack = dataPack + 1;
		} else if (Font == 3 || Font == 4) {
			dataPack = pLength / 86;
			dataPack = dataPack + 1;
		}

		System.out.println(dataPack);

		if (Font == 1 || Font == 2) {
			space = pLength % 125;
		} else if (Font == 3 || Font == 4) {
			space = pLength % 86;
		}

		// Pad the data with spaces to a full printer line
		if (Font == 1 || Font == 2) {
			// space is the length of the last partial packet and grows to the next row boundary:
			// from 32 it reaches 50, so 18 spaces are added and pLength becomes 50.
			for (i = 0; space % 25 != 0; i++, space++)
				pData[pLength++] = 0x20;
		} else if (Font == 3 || Font == 4) {
			for (i = 0; space % 43 != 0; i++, space++)
				pData[pLength++] = 0x20;
		}

		while (dataPack > 0) {

			pBuff[0] = 0x7E;
			pBuff[1] = 0xB2;

			if (Font == 1 || Font == 2) {
				pPos = pInc * 125;

				if (dataPack > 1) {
					iEvLength = 125;
				} else {
					iEvLength = pLength - pPos;
				}
			} else if (Font == 3 || Font == 4) {
				pPos = pInc * 86;

				if (dataPack > 1) {
					iEvLength = 86;
				} else {
					iEvLength = pLength - pPos;
				}

			}

			System.out.println("iEvLength=" + iEvLength + "Pos=" + pPos);
			// The payload goes after the header bytes 0x7E 0xB2, then 0x04 closes it, so a 50-byte
			// payload gives a 54-byte frame once the check byte is added.
			System.arraycopy(pData, pPos, pBuff, 2, iEvLength);

			iEvLength = iEvLength + 2;

			pBuff[iEvLength++] = 0x04;

			// XOR checksum over everything after the start byte
			for (i = 1, lrc = 0; i < iEvLength; i++) {
				lrc ^= pBuff[i];
			}
			pBuff[iEvLength++] = lrc;

			try {
				// Bytes go out one write(int) at a time, with the instance field k as the counter.
				// The blocking status read makes each packet wait for a reply before the next is
				// built.
				for (k = 0; k < iEvLength; k++)
					mmOutStream.write(pBuff[k]);

				mmOutStream.flush();
				ReadPrinterresp();

			} catch (IOException ex) {
				ex.printStackTrace();
				throw ex;
			}
			dataPack--;
			pInc++;
			lrc = 0;
		}
		return 1;
	}

	/**
	 * Joins the unpadded hex code of each char, so "A\n" gives "41a".
	 */
	String stringToHex(String str) {
		char[] chars = str.toCharArray();

		StringBuffer strBuffer = new StringBuffer();
		for (int i = 0; i < chars.length; i++) {
			strBuffer.append(Integer.toHexString(chars[i]));
		}
		return strBuffer.toString();
	}

	// Read Responses from Printer
	public int ReadPrinterresp() {
		int iResp = 0;

		try {
			// Blocks until one byte arrives. 0x80 and 0x00 mean no error and the listed codes
			// raise a long Toast. Any other value, including -1 at end of stream, is just
			// returned, and if the read throws, 0 is returned.
			iResp = mmInStream.read();
			if (iResp == 0x80 || iResp == 0x00) {
			} else {
				switch (iResp) {
				case 0x41:
					Toast.makeText(ctx, "ERROR...PAPER OUT", Toast.LENGTH_LONG)
							.show();
					break;
				case 0x42:
					Toast.makeText(ctx, "ERROR...PLATEN OPEN",
							Toast.LENGTH_LONG).show();
					break;
				case 0x48:
					Toast.makeText(ctx, "ERROR..TEMP HIGH", Toast.LENGTH_LONG)
							.show();
					break;
				case 0x50:
					Toast.makeText(ctx, "ERROR..TEMP LOW", Toast.LENGTH_LONG)
							.show();
					break;
				case 0x60:
					Toast.makeText(ctx, "ERROR..Improper Voltage",
							Toast.LENGTH_LONG).show();
					break;
				}
			}

		} catch (Exception e) {
		}

		return iResp;
	}

}
