/*
 * Drives MsgScreen under Robolectric through MainScreen, which setUp builds anew for every test. A
 * new message comes from the newMsg menu item, and a stored one from a click on the first list
 * row, whose EVENT_TYPE extra tells view mode from modify mode. Robolectric only records the
 * activities a screen starts, so runSubScreen builds the recipients or time screen from the
 * recorded request, works it, presses back and hands its result to MsgScreen through
 * receiveResult. The checks then look at the stored message, the alarm set for it and the dialogs
 * and toasts that appear.
 */
package com.AlreRel.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.AlreRel.Ui;
import com.AlreRel.engine.Message;
import com.PriroRa.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** A new message, and a stored one opened from the list */
@RunWith(RobolectricTestRunner.class)
public class MsgScreenTest {

	/**
	 * Built anew before each test; tests that store a message call onResume on it before
	 * openFromList reads its list.
	 */
	private MainScreen iMain;

	@Before
	public void setUp() throws Exception {
		Ui.phone();
		iMain = Robolectric.buildActivity(MainScreen.class).setup().get();
	}

	/**
	 * Robolectric records every alarm set through this service; getNextScheduledAlarm on its
	 * shadow takes the next recorded alarm off the list, or gives null when none is left, so each
	 * check sees only alarms set since the previous check.
	 */
	private static AlarmManager alarms() {
		return (AlarmManager) Ui.context().getSystemService(Context.ALARM_SERVICE);
	}

	/** Clicks a row of the message screen and returns the request it started */
	private static ShadowActivity.IntentForResult openRow(final MsgScreen aScreen, final int aRow) {
		((ListView) aScreen.findViewById(R.id.timeSettings)).performItemClick(null, aRow, aRow);
		// The row is clicked by position with no view; in these tests row 1 leads to
		// RecipientsScreen and row 0 to TimeSettingsScreen. The request is taken off Robolectric's
		// record, so a second call sees only later starts.
		return shadowOf(aScreen).getNextStartedActivityForResult();
	}

	/** Runs the screen a request opened, lets aUser work on it, presses back and hands the result on */
	private static void runSubScreen(final MsgScreen aScreen, final ShadowActivity.IntentForResult aRequest,
			final Class<? extends Activity> aClass, final SubScreenUser aUser) throws Exception {
		// Built from the very intent MsgScreen sent, so the sub-screen sees MsgScreen's extras;
		// back must come before the result is read, because the result code and intent are taken
		// from the sub-screen after onBackPressed.
		final Activity sub = Robolectric.buildActivity(aClass, aRequest.intent).setup().get();
		aUser.use(sub);
		sub.onBackPressed();
		shadowOf(aScreen).receiveResult(aRequest.intent, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
	}

	private interface SubScreenUser {
		void use(Activity aScreen) throws Exception;
	}

	/**
	 * Idles the main looper first so work posted to it has run before row 0 is clicked; only that
	 * row is used, and each caller stores a single message. The EVENT_TYPE extra must match the
	 * stored state: VIEW_MSG for a finished message, MODIFY_MSG for a failed one.
	 */
	private MsgScreen openFromList(final int aExpectedEventType) {
		final ListView list = iMain.getListView();
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(0), 0, 0);
		final Intent intent = shadowOf(iMain).getNextStartedActivity();
		assertEquals(aExpectedEventType, intent.getIntExtra(MsgScreen.EVENT_TYPE, -1));
		return Robolectric.buildActivity(MsgScreen.class, intent).setup().get();
	}

	@Test
	public void newMessageIsCheckedStoredAndScheduled() throws Exception {
		// The menu item only records the start of MsgScreen; the recorded intent is then built by
		// hand.
		shadowOf(iMain).clickMenuItem(R.id.newMsg);
		final MsgScreen screen = Robolectric.buildActivity(MsgScreen.class, shadowOf(iMain).getNextStartedActivity())
				.setup().get();
		((EditText) screen.findViewById(R.id.inputMsgField)).setText("Hello");
		assertEquals("155(1)", ((TextView) screen.findViewById(R.id.symbolCount)).getText().toString());

		final View save = screen.findViewById(R.id.saveChangesBtn);
		// Text without a recipient is refused with the inputRecipients toast, and the later saves
		// show that the screen is still open.
		save.performClick();
		assertEquals(screen.getString(R.string.inputRecipients), ShadowToast.getTextOfLatestToast());

		final ShadowActivity.IntentForResult recipients = openRow(screen, 1);
		assertEquals(RecipientsScreen.class.getName(), recipients.intent.getComponent().getClassName());
		runSubScreen(screen, recipients, RecipientsScreen.class, new SubScreenUser() {
			public void use(final Activity aScreen) {
				((EditText) aScreen.findViewById(R.id.inputRecipientsField)).setText("+46701112233");
			}
		});

		// the new message's date is its creation time, already past when saving
		save.performClick();
		// The positive answer of the expired-date dialog is what starts TimeSettingsScreen for
		// result.
		Ui.click(Ui.waitForDialog(R.string.sendingDateExpiredDlg), AlertDialog.BUTTON_POSITIVE);
		final ShadowActivity.IntentForResult time = shadowOf(screen).getNextStartedActivityForResult();
		// One year from now, so the next save no longer meets an expired date; only the day is
		// changed in the picker.
		final Calendar date = Calendar.getInstance();
		date.add(Calendar.YEAR, 1);
		runSubScreen(screen, time, TimeSettingsScreen.class, new SubScreenUser() {
			public void use(final Activity aScreen) {
				((ListView) aScreen.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
				// Row 0 of the time screen opens this date picker, and its positive button hands
				// the new date to the screen, which returns it on back.
				final DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
				dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));
				Ui.click(dialog, DatePickerDialog.BUTTON_POSITIVE);
			}
		});

		// With text, a recipient and a future date the save goes through and closes the screen.
		save.performClick();
		assertTrue(screen.isFinishing());
		// The test expects the saved message under id 1, the only one saved in this test.
		final Message stored = Ui.load(1);
		assertEquals("Hello", stored.getMsgText());
		assertEquals("+46701112233", stored.getRecipients().get(0));
		// The day is compared, not the time of day: for day 45 of 2031 both sides give 2031 × 1000
		// + 45 = 2031045.
		assertEquals(date.get(Calendar.YEAR) * 1000 + date.get(Calendar.DAY_OF_YEAR), dayOf(stored));
		// The alarm must fire exactly at the stored sending date, compared in milliseconds.
		assertEquals(stored.getSendingDate().getTime(), shadowOf(alarms()).getNextScheduledAlarm().triggerAtTime);
	}

	/**
	 * Packs a date as year × 1000 + day of year; the day of year stays below 1000, so two dates
	 * give the same number only on the same day in the default time zone.
	 */
	private static int dayOf(final Message aMsg) {
		final Calendar date = Calendar.getInstance();
		date.setTime(aMsg.getSendingDate());
		return date.get(Calendar.YEAR) * 1000 + date.get(Calendar.DAY_OF_YEAR);
	}

	@Test
	public void finishedMessageOpensReadOnly() throws Exception {
		// A finished message dated Ui.HOUR before now.
		Ui.store("Sent", Message.STATE_FINISHED, System.currentTimeMillis() - Ui.HOUR, 0, 0, "+46701112233");
		iMain.onResume();
		final MsgScreen screen = openFromList(MsgScreen.VIEW_MSG);
		// Read-only means no key listener on the text, no save button, and both sub-screens
		// started with READ_ONLY_MODE_KEY set.
		assertNull(((EditText) screen.findViewById(R.id.inputMsgField)).getKeyListener());
		assertEquals(View.GONE, screen.findViewById(R.id.saveChangesBtn).getVisibility());
		assertTrue(openRow(screen, 1).intent.getBooleanExtra(MsgScreen.READ_ONLY_MODE_KEY, false));
		assertTrue(openRow(screen, 0).intent.getBooleanExtra(MsgScreen.READ_ONLY_MODE_KEY, false));
	}

	@Test
	public void editedMessageAsksBeforeDiscardingAndAnUnchangedOneIsScheduledAgain() throws Exception {
		// A failed message dated Ui.HOUR after now, so its date is still ahead when the screen is
		// left.
		final long id = Ui.store("Failed", Message.STATE_SENDING_FAILED, System.currentTimeMillis() + Ui.HOUR, 0, 0,
				"+46701112233");
		iMain.onResume();
		MsgScreen screen = openFromList(MsgScreen.MODIFY_MSG);
		final EditText text = (EditText) screen.findViewById(R.id.inputMsgField);
		assertNotNull(text.getKeyListener());
		text.setText("Changed");
		screen.onBackPressed();
		// No keeps the screen open with the edits.
		Ui.click(Ui.waitForDialog(R.string.wasChangedTextDlg), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(screen.isFinishing());

		// Typing the stored text back counts as unchanged: back closes at once without the dialog,
		// the status stays SENDING_FAILED and an alarm is recorded.
		text.setText("Failed");
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		assertEquals(Message.STATE_SENDING_FAILED, Ui.load(id).getSendingStatus());
		assertNotNull(shadowOf(alarms()).getNextScheduledAlarm());

		// Yes discards the edits and stores the message as scheduled
		screen = openFromList(MsgScreen.MODIFY_MSG);
		// The check above took the earlier alarm off the record, so null here means that opening
		// in modify mode set no new alarm.
		assertNull(shadowOf(alarms()).getNextScheduledAlarm());
		((EditText) screen.findViewById(R.id.inputMsgField)).setText("Changed");
		screen.onBackPressed();
		Ui.click(Ui.waitForDialog(R.string.wasChangedTextDlg), AlertDialog.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
		// The stored text is the one from before the edit, and a new alarm has been recorded after
		// the one taken above.
		assertEquals("Failed", Ui.load(id).getMsgText());
		assertEquals(Message.STATE_SCHEDULED, Ui.load(id).getSendingStatus());
		assertNotNull(shadowOf(alarms()).getNextScheduledAlarm());
	}
}
