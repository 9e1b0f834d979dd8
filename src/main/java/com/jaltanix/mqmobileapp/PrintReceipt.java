/*
 * Builds the ordered list of lines to print by parsing the XML string in MainActivity.PrintData.
 * The constructor turns off external entities where the parser allows, parses the string, and
 * hands the document to traverseNodes. traverseNodes walks it depth first and makes a PrintLine
 * from each element whose name contains LINE. ConnectedThread.printReceipt reads arrPrintLine in
 * order. A parse error leaves the document null, so traversal fails inside its catch and the list
 * stays empty.
 */
package com.jaltanix.mqmobileapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PrintReceipt {

	private static final String TAG = "PrintReceipt";

	public ArrayList<PrintLine> arrPrintLine = new ArrayList<PrintLine>();

	public class PrintLine {
		/**
		 * size is passed as the font code (1 to 4) by ConnectedThread.printReceipt.
		 */
		int size = 1;
		public String data = "";

		PrintLine(int size, String data) {
			this.size = size;
			this.data = data;
		}
	}

	/**
	 * Scratch slots for one LINE's size and text, reused across LINE elements, so a LINE with a
	 * single child keeps the previous line's text in slot 1.
	 */
	String[] arrpline = new String[2];
	PrintLine pline = null;

	// Construct Print String from XML
	public PrintReceipt(Context ctxt) {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;

		// Do not resolve external entities where the parser supports it
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException pce) {
			Log.d(TAG, "External entity features not supported");
		}

		try {
			db = dbf.newDocumentBuilder();

		} catch (ParserConfigurationException pce) {
			Log.e(TAG, "ParserConfigurationException occurred");
		}

		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(MainActivity.PrintData));

		Document d = null;
		try {
			d = db.parse(is);
		} catch (SAXException saex) {
			Log.e(TAG, "SAXException Occurred");
			saex.printStackTrace();
		} catch (IOException ioex) {

			ioex.printStackTrace();
		}
		traverseNodes(d);
	}

	@SuppressLint("NewApi")
	private void traverseNodes(Node n) {
		try {
			NodeList children = n.getChildNodes();
			if (children != null) {
				for (int i = 0; i < children.getLength(); i++) {
					Node childNode = children.item(i);

					// A matching element is not searched further, while other nodes are recursed
					// into, so LINE elements at any depth are found in document order.
					if (childNode.getNodeName().contains("LINE")) {
						Log.d(TAG, childNode.getNodeName() + ":"
								+ childNode.getTextContent());

						NodeList LINEATTR = childNode.getChildNodes();
						for (int j = 0; j < LINEATTR.getLength(); j++) {
							Node cnode = LINEATTR.item(j);
							Log.d(TAG, "content is " + cnode.getTextContent());
							// Text nodes count as children, and only the first two are kept.
							if (j < arrpline.length) {
								arrpline[j] = cnode.getTextContent();
							}
						}

						// A size that is not an integer throws here, and the catch below ends this
						// loop, so later siblings at this level are skipped.
						pline = new PrintLine(Integer.parseInt(arrpline[0]), arrpline[1]);
						Log.d(TAG, "array is " + arrpline[0] + ","+ arrpline[1]);
						
						arrPrintLine.add(pline);
						Log.d("", "pline is " + pline);
						pline = null;

					} else {
						traverseNodes(childNode);
					}

				}
			}
			Log.d("", "array of printing lines is " + arrPrintLine);

		} catch (Exception ex) {
			ex.printStackTrace();
			Log.d(TAG, "Exception Occurred in traverseNodes");
		}
	}
}
