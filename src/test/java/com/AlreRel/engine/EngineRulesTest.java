/*
 * Checks engine rules that need no screen. DbEngine copies, updates and deletes messages together
 * with their recipient rows, and trims finished history. AlarmEngine derives repeat intervals from
 * the calendar, and Settings maps history sizes to list entries. The preference store keeps and
 * reports its values, and Message equality compares content only. Each test stores its own data
 * through Ui or through a DbEngine it opens and closes itself.
 */
package com.AlreRel.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.AlreRel.Ui;
import com.AlreRel.engine.store.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/** The rules of the database, repeat intervals, history sizes and the preferences */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {

	/**
	 * 24 hours in milliseconds, the unit the repeat intervals are compared in.
	 */
	private static final long DAY = 24 * Ui.HOUR;

	@Test
	public void copyUpdateAndDeleteCarryTheRecipients() {
		final long id = Ui.store("Hi", Message.STATE_SCHEDULED, 1000, Message.REPEAT_EVERY_DAY, 60, "+1", "+2");
		final DbEngine db = new DbEngine(Ui.context()).open();
		// The copy gets a new id but the same content, which is what Message.equals compares, so
		// the two loaded messages are equal.
		final long copy = db.makeMsgCopy(id);
		assertTrue(copy != id);
		assertEquals(db.getMessage(id), db.getMessage(copy));
		assertEquals(Arrays.asList("+1", "+2"), db.getRecipients(copy));

		final Message msg = db.getMessage(copy);
		msg.setRecipients(new ArrayList<String>(Arrays.asList("+3")));
		assertTrue(db.updateRecipients(msg));
		assertEquals(Arrays.asList("+3"), db.getRecipients(copy));

		assertTrue(db.deleteMessage(id));
		assertNull(db.getMessage(id));
		// false here shows that deleteMessage already removed the recipient rows of the deleted
		// message, leaving nothing to delete.
		assertFalse(db.deleteRecipients(id));
		assertEquals(1, db.getAllMessagesList().size());

		// a message whose recipient rows are gone still loads
		assertTrue(db.deleteRecipients(copy));
		assertTrue(db.getMessage(copy).getRecipients().isEmpty());
		db.close();
	}

	@Test
	public void historyTrimmingKeepsTheNewestFinishedMessages() {
		final long[] finished = new long[4];
		for (int i = 0; i < finished.length; i++) {
			// Dates are 4000, 3000, 2000 and 1000 ms, so finished[0] is the newest and finished[3]
			// the oldest.
			finished[i] = Ui.store("Sent", Message.STATE_FINISHED, (4 - i) * 1000, 0, 0, "+1");
		}
		final long failed = Ui.store("Failed", Message.STATE_SENDING_FAILED, 0, 0, 0, "+1");
		final DbEngine db = new DbEngine(Ui.context()).open();
		db.deleteBySendingStatus(Message.STATE_FINISHED, Settings.STORE_ALL);
		assertEquals(5, db.getAllMessagesList().size());
		// With a limit of 2 only finished[0] and finished[1] stay. The failed message is kept
		// because only STATE_FINISHED rows are trimmed.
		db.deleteBySendingStatus(Message.STATE_FINISHED, 2);
		db.close();
		assertNotNull(Ui.load(finished[0]));
		assertNotNull(Ui.load(finished[1]));
		assertNull(Ui.load(finished[2]));
		assertNull(Ui.load(finished[3]));
		assertNotNull(Ui.load(failed));
	}

	private static long interval(final Calendar aDate, final int aRepeatMode) {
		final Message msg = new Message();
		msg.setSendingDate(aDate.getTime());
		msg.setRepeatMode(aRepeatMode);
		return AlarmEngine.getRepeatInterval(msg);
	}

	@Test
	public void repeatIntervalsFollowTheCalendarAlsoFromAPastDate() {
		final Calendar date = Calendar.getInstance();
		date.set(2100, Calendar.JANUARY, 31, 10, 0, 0);
		assertEquals(0, interval(date, Message.REPEAT_NEVER));
		assertEquals(DAY, interval(date, Message.REPEAT_EVERY_DAY));
		assertEquals(7 * DAY, interval(date, Message.REPEAT_EVERY_WEEK));
		assertEquals(14 * DAY, interval(date, Message.REPEAT_EVERY_TWO_WEEKS));
		// A month from the last day of January is counted on the calendar and lands on the last
		// day of February, 28 days later in that non-leap year. A fixed 30 or 31 days would fail
		// this check.
		assertEquals(28 * DAY, interval(date, Message.REPEAT_EVERY_MONTH));
		assertEquals(365 * DAY, interval(date, Message.REPEAT_EVERY_YEAR));

		// a date long past still repeats every week, not at the next day from now
		date.set(2000, Calendar.JANUARY, 10, 10, 0, 0);
		assertEquals(7 * DAY, interval(date, Message.REPEAT_EVERY_WEEK));
	}

	@Test
	public void historySizesMapToListEntriesAndBack() {
		final Settings settings = new Settings(Ui.context());
		assertEquals(Settings.STORE_ALL, settings.getHistorySize());
		final int[] sizes = { 0, 10, 25, 999 };
		for (int entry = 0; entry < sizes.length; entry++) {
			assertEquals(sizes[entry], settings.mapEntryToHistorySize(entry));
			assertEquals(entry, settings.mapHistorySizeToEntry(sizes[entry]));
		}
		// 15 is not one of the listed sizes, so it maps to the user-defined entry, and that entry
		// maps back to STORE_ALL.
		assertEquals(Settings.STORE_USER_DEFINED_KEY, settings.mapHistorySizeToEntry(15));
		assertEquals(Settings.STORE_ALL, settings.mapEntryToHistorySize(Settings.STORE_USER_DEFINED_KEY));
	}

	@Test
	public void preferencesAreStoredInTheirFileAndReportChanges() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Ui.context());
		final List<String> changed = new ArrayList<String>();
		final SharedPreferences.OnSharedPreferenceChangeListener listener =
				new SharedPreferences.OnSharedPreferenceChangeListener() {
					public void onSharedPreferenceChanged(final SharedPreferences aPrefs, final String aKey) {
						changed.add(aKey);
					}
				};
		prefs.registerOnSharedPreferenceChangeListener(listener);
		final HashSet<String> set = new HashSet<String>(Arrays.asList("a", "b"));
		assertTrue(prefs.edit().putInt("int", 1).putStringSet("set", set).commit());
		// Changing the set after commit must not reach the stored value; the read below still
		// finds only a and b.
		set.add("c");
		assertEquals(2, changed.size());
		// An edit that is never committed or applied is dropped, so the read below falls back to
		// its default 7.
		prefs.edit().putLong("lost", 2);

		SharedPreferences read = PreferenceManager.getDefaultSharedPreferences(Ui.context());
		assertEquals(1, read.getInt("int", 0));
		assertEquals(new HashSet<String>(Arrays.asList("a", "b")), read.getStringSet("set", null));
		assertEquals(7, read.getLong("lost", 7));

		// clear takes effect before the put in the same edit, so only flag remains once apply has
		// written it.
		read.edit().clear().putBoolean("flag", true).apply();
		read = PreferenceManager.getDefaultSharedPreferences(Ui.context());
		assertFalse(read.contains("int"));
		assertTrue(read.getBoolean("flag", false));
		read.edit().remove("flag").commit();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(Ui.context()).getAll().isEmpty());
	}

	@Test
	public void messagesAreEqualByContentOnly() {
		final Date date = new Date(5000);
		final ArrayList<String> to = new ArrayList<String>(Arrays.asList("+1"));
		final Message msg = new Message(1, to, "Hi", 1, 60, date, Message.STATE_SCHEDULED);
		// Id and sending status differ here, yet the messages are equal. One millisecond of date
		// or a missing recipient makes them differ.
		assertEquals(msg, new Message(2, new ArrayList<String>(to), "Hi", 1, 60, new Date(5000), Message.STATE_FINISHED));
		assertFalse(msg.equals(new Message(1, to, "Hi", 1, 60, new Date(5001), Message.STATE_SCHEDULED)));
		assertFalse(msg.equals(new Message(1, new ArrayList<String>(), "Hi", 1, 60, date, Message.STATE_SCHEDULED)));
	}
}
