/*
 * Gives the Robolectric tests shared helpers: the application context, the installed phone stubs,
 * a main-looper pump that waits for a given dialog, and direct database access. store and load
 * each open and close their own DbEngine. That lets them run before or after an activity or
 * service without sharing a connection with it.
 */
package com.AlreRel;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import com.AlreRel.engine.DbEngine;
import com.AlreRel.engine.Message;
import com.AlreRel.stubs.ContactsStub;
import com.AlreRel.stubs.PhoneStub;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/** Test helpers: the phone's stand-ins, the main thread, dialogs and stored messages */
public final class Ui {

	/**
	 * One hour in milliseconds, 3,600,000; tests add it to System.currentTimeMillis() to set due
	 * dates.
	 */
	public static final long HOUR = 3600 * 1000L;

	private Ui() {
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Installs the phone's stand-ins, with one contact: Anna Berg, +46701112233, id 1 */
	public static ContactsStub phone() throws Exception {
		final ContactsStub contacts = PhoneStub.install();
		contacts.addPhone(1, "Anna Berg", "+46701112233");
		return contacts;
	}

	/** Runs the main thread, waiting for background work, until a dialog with aMessageId shows */
	public static AlertDialog waitForDialog(final int aMessageId) throws InterruptedException {
		final String expected = context().getString(aMessageId);
		// Up to 200 rounds with 50 ms sleeps, about ten seconds in all. This lets work done on
		// other threads post its dialog before the looper is idled again.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Only the latest dialog is checked, with its message compared as text, so a matching
			// dialog hidden under a newer one is not found.
			if (dialog != null && dialog.isShowing() && expected.equals(String.valueOf(shadowOf(dialog).getMessage()))) {
				return dialog;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog: " + expected);
	}

	/** Clicks a dialog button and runs the main thread */
	public static void click(final AlertDialog aDialog, final int aButton) {
		aDialog.getButton(aButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stores a message as MsgScreen does and returns its id */
	public static long store(final String aText, final int aStatus, final long aDate, final int aRepeat,
			final int aValidPeriod, final String... aRecipients) {
		final DbEngine db = new DbEngine(context()).open();
		// The Message carries id 0; the stored row's id is the one insertMessage returns.
		final long id = db.insertMessage(new Message(0, new ArrayList<String>(Arrays.asList(aRecipients)),
				aText, aRepeat, aValidPeriod, new Date(aDate), aStatus));
		db.close();
		return id;
	}

	public static Message load(final long aId) {
		final DbEngine db = new DbEngine(context()).open();
		final Message msg = db.getMessage(aId);
		db.close();
		return msg;
	}
}
