/*
 * Tests the history-size list of SettingsScreen. setUp leaves three finished messages and one
 * scheduled one, and each choice is fed to the preference's change listener the way the framework
 * does on a pick. A listener that returns false keeps the framework from storing the value,
 * because a dialog takes over and stores it on the positive button. After that, finished messages
 * beyond the new size are gone and the scheduled one is kept.
 */
package com.AlreRel.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.ListPreference;
import android.widget.EditText;

import com.AlreRel.Ui;
import com.AlreRel.engine.Message;
import com.AlreRel.engine.Settings;
import com.PriroRa.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The history size, with the trimming of finished messages */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

	private long[] iFinished = new long[3];
	private long iScheduled;

	@Before
	public void setUp() throws Exception {
		Ui.phone();
		final long now = System.currentTimeMillis();
		for (int i = 0; i < iFinished.length; i++) {
			// Dates are now − 3, − 2 and − 1 Ui.HOUR for i = 0, 1, 2, so iFinished[2] is the
			// latest and the one that a size of 1 keeps.
			iFinished[i] = Ui.store("Sent " + i, Message.STATE_FINISHED, now - (3 - i) * Ui.HOUR, 0, 0, "+46701112233");
		}
		iScheduled = Ui.store("Later", Message.STATE_SCHEDULED, now + Ui.HOUR, 0, 0, "+46701112233");
	}

	private static boolean choose(final ListPreference aPreference, final String aEntry) {
		return aPreference.getOnPreferenceChangeListener().onPreferenceChange(aPreference, aEntry);
	}

	@Test
	public void leavingAllIsConfirmedAndTrimsFinishedMessages() throws Exception {
		final SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
		final ListPreference size = (ListPreference) screen.findPreference(Settings.HISTORY_SIZE_KEY);
		assertEquals(screen.getString(R.string.storeAllSummary), size.getSummary());

		// Size 0 asks first, and the dialog's text carries the chosen size.
		assertFalse(choose(size, "0"));
		final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.newHistorySizeDlg, 0), shadowOf(confirm).getMessage().toString());
		Ui.click(confirm, AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, new Settings(screen).getHistorySize());
		assertEquals(screen.getString(R.string.dontStoreSummary), size.getSummary());
		for (final long id : iFinished) {
			assertNull(Ui.load(id));
		}
		assertNotNull(Ui.load(iScheduled));
	}

	@Test
	public void userDefinedSizeIsTypedInADialog() throws Exception {
		// Set before the screen is built, so the preference starts on entry "2" for STORE_25.
		new Settings(Ui.context()).setHistorySize(Settings.STORE_25, true);
		final SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
		final ListPreference size = (ListPreference) screen.findPreference(Settings.HISTORY_SIZE_KEY);
		assertEquals("2", size.getValue());

		// Entry "4" is the custom size: a dialog with one text field, filled with the current
		// size.
		assertFalse(choose(size, "4"));
		final AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		final EditText field = (EditText) shadowOf(input).getView();
		assertEquals("25", field.getText().toString());
		field.setText("");
		// An empty field disables OK, so no size can be stored from it.
		assertFalse(input.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		field.setText("1");
		Ui.click(input, AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, new Settings(screen).getHistorySize());
		// The list stays on the custom entry, and its summary shows the typed number.
		assertEquals("4", size.getValue());
		assertEquals("1", size.getSummary());
		assertNull(Ui.load(iFinished[0]));
		assertNull(Ui.load(iFinished[1]));
		assertNotNull(Ui.load(iFinished[2]));
	}
}
