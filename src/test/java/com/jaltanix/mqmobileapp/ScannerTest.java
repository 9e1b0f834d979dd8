/*
 * Opens Scanner through MainActivity's Scan button, which also checks that the button targets
 * Scanner. The test then builds Scanner from that same intent and checks how it reacts to the back
 * key and back button.
 */
package com.jaltanix.mqmobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

	private Scanner scanner;

	@Before
	public void openFromMainActivity() {
		MainActivity main = MainActivityTest.start("").get();
		MainActivityTest.tap(main, "Scan");
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(Scanner.class.getName(), started.getComponent().getClassName());
		scanner = Robolectric.buildActivity(Scanner.class, started).setup().get();
	}

	@Test
	public void backKeyClosesTheScreenAndOtherKeysPassOn() {
		// A false result means Scanner did not consume volume-up and left it to other handlers.
		assertFalse(scanner.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_VOLUME_UP)));
		assertFalse(scanner.isFinishing());

		// A back key-down alone is enough to finish the screen.
		scanner.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(scanner.isFinishing());
	}

	@Test
	public void backButtonClosesTheScreen() {
		scanner.findViewById(R.id.back_button).performClick();
		assertTrue(scanner.isFinishing());
	}
}
