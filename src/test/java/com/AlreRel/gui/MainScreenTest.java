/*
 * Starts MainScreen with Robolectric over the phone stubs and checks what a user sees and does. It
 * covers the message rows, the registration questions at launch, and the context menu that pauses,
 * restarts or deletes a message. It also covers the main menu's about, help and register items.
 * Dialogs are found through Ui.waitForDialog, which pumps the main looper, and message state is
 * checked straight in the database. useSingleShot marks the registration single shot as used, for
 * tests that start after that point.
 */
package com.AlreRel.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.AlreRel.Ui;
import com.AlreRel.engine.Message;
import com.PriroRa.R;
import com.ralbetix.registration.lib.RegistrationEngine;
import com.ralbetix.registration.lib.RegistrationStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start, the list's context menu and the main menu */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Before
	public void setUp() throws Exception {
		Ui.phone();
	}

	private static View row(final MainScreen aMain, final int aPosition) {
		final ListView list = aMain.getListView();
		// Idles the main looper first so the list has laid out its rows before a child is taken.
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(aPosition);
	}

	/** As MsgScreen does on storing a message */
	private static void useSingleShot() {
		final RegistrationEngine engine = new RegistrationEngine(Ui.context());
		final RegistrationStatus status = engine.getRegistrationStatus();
		status.setSingleShot(false);
		engine.updateRegistrationStatus(status);
	}

	@Test
	public void startShowsTheMessagesAndAsksForRegistrationThenShowsTheStatusNote() throws Exception {
		Ui.store("Hello", Message.STATE_SCHEDULED, System.currentTimeMillis() + Ui.HOUR, 0, 0, "+46701112233");
		final MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
		// With no registration yet, the first launch asks for confirmation; the list is filled
		// behind that dialog.
		final AlertDialog ask = Ui.waitForDialog(R.string.reg_request_confirmation_msg);

		final View row = row(main, 0);
		assertEquals("Hello", ((TextView) row.findViewById(R.id.msgText)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.dateToSend)).getText().length() > 0);
		assertEquals(R.drawable.scheduled_state,
				shadowOf(((ImageView) row.findViewById(R.id.sendingStatusImg)).getDrawable()).getCreatedFromResId());

		Ui.click(ask, AlertDialog.BUTTON_POSITIVE);
		// Accepting leads to a note about the single shot. Closing it with the neutral button
		// leaves the app running.
		Ui.click(Ui.waitForDialog(R.string.reg_request_single_shot_note_msg), AlertDialog.BUTTON_NEUTRAL);
		assertFalse(main.isFinishing());

		Robolectric.buildActivity(MainScreen.class).setup();
		// A later launch no longer asks and shows the single-shot status instead.
		Ui.waitForDialog(R.string.status_single_shot_msg);
	}

	@Test
	public void noAtTheFirstLaunchClosesTheAppAndAnEmptyListShowsItsText() throws Exception {
		final MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
		final TextView empty = (TextView) main.getListView().getEmptyView();
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(main.getString(R.string.emptyMainList), empty.getText().toString());

		// Declining the confirmation at first launch finishes the main screen.
		Ui.click(Ui.waitForDialog(R.string.reg_request_confirmation_msg), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void contextMenuPausesStartsAndDeletes() throws Exception {
		final long id = Ui.store("Hello", Message.STATE_SCHEDULED, System.currentTimeMillis() + Ui.HOUR, 0, 0,
				"+46701112233");
		useSingleShot();
		final MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
		final AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		// Kept so the check below can show that reloading the list closes the cursor it replaces.
		final Cursor shown = ((CursorAdapter) main.getListAdapter()).getCursor();

		row(main, 0).performLongClick();
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Two entries: item 0 deletes, and item 1 switches the message between paused and
		// scheduled.
		assertEquals(2, menu.getAdapter().getCount());
		menu.clickOnItem(1);
		assertEquals(Message.STATE_DISABLED, Ui.load(id).getSendingStatus());
		// Pausing also cancels the message's alarm; starting it again below sets a new one.
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
		// the list reloaded, and released the cursor it showed before
		assertTrue(shown.isClosed());

		row(main, 0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(Message.STATE_SCHEDULED, Ui.load(id).getSendingStatus());
		assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

		// the single shot, used by storing the message, comes back with the delete
		row(main, 0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertNull(Ui.load(id));
		assertEquals(0, main.getListView().getAdapter().getCount());
		assertTrue(new RegistrationEngine(main).getRegistrationStatus().isSingleShot());
	}

	@Test
	public void aboutShowsTheVersionAndTheRegistrationStatus() throws Exception {
		final MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.about);
		final Intent intent = shadowOf(main).getNextStartedActivity();
		// The about screen is built from the intent the menu item started, so it is checked as the
		// menu opens it.
		final AboutScreen about = Robolectric.buildActivity(AboutScreen.class, intent).setup().get();
		assertEquals("Version 1.00.016", ((TextView) about.findViewById(R.id.version)).getText().toString());
		// Without registration, the status label shows the not-registered text.
		assertEquals(about.getString(R.string.label_not_registered_status),
				((TextView) about.findViewById(R.id.About_RegStatus)).getText().toString());
	}

	@Test
	public void helpShowsTheHelpText() throws Exception {
		final MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.help);
		// Built from the intent the help item started, so the check covers the raw help resource
		// that Help reads.
		final Help help = Robolectric.buildActivity(Help.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertTrue(((TextView) help.findViewById(R.id.viewHelp)).getText().toString().startsWith("Msg-In-Time sends"));
	}

	@Test
	public void registerAsksTheServerAndShowsTheRefusal() throws Exception {
		useSingleShot();
		final MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
		Ui.waitForDialog(R.string.reg_request_confirmation_msg);

		final Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		// With the single shot used, the menu offers registering and hides the item for a new
		// message.
		assertTrue(menu.findItem(R.id.register).isVisible());
		assertFalse(menu.findItem(R.id.newMsg).isVisible());
		shadowOf(main).clickMenuItem(R.id.register);
		// Choosing register ends in the access-denied note.
		Ui.waitForDialog(R.string.reg_request_access_denied_note_msg);
	}
}
