/*
 * Tests TimeSettingsScreen, which open fills with a fixed date, weekly repeat and a valid period
 * in seconds, and the values it returns on back. Rows 0 and 1 open the date and time dialogs. The
 * time and period dialogs are made of hour, minute and second pickers, each with a time_value
 * field and plus and minus buttons. The valid period sits either on a preset entry or on entry
 * "4", the custom one, with an hh:mm:ss summary.
 */
package com.AlreRel.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.AlreRel.Ui;
import com.AlreRel.engine.Message;
import com.PriroRa.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.TimeZone;

/** The time settings, and the valid-period conversions they rest on */
@RunWith(RobolectricTestRunner.class)
public class TimeSettingsScreenTest {

	private Calendar iDate;

	@Before
	public void setUp() throws Exception {
		Ui.phone();
		// UTC makes the calendar values and summaries the same on every machine; the default stays
		// set for the rest of the run.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		iDate = Calendar.getInstance();
		// set keeps the milliseconds from getInstance, which is why dates are compared in whole
		// seconds below.
		iDate.set(2030, Calendar.JANUARY, 15, 10, 20, 30);
	}

	private TimeSettingsScreen open(final int aValidPeriod) {
		final Intent intent = new Intent(Ui.context(), TimeSettingsScreen.class)
				.putExtra(Message.CALENDAR_KEY, iDate.getTimeInMillis())
				.putExtra(Message.REPEAT_MODE_KEY, Message.REPEAT_EVERY_WEEK)
				.putExtra(Message.VALID_PERIOD_KEY, aValidPeriod)
				.putExtra(MsgScreen.READ_ONLY_MODE_KEY, false);
		return Robolectric.buildActivity(TimeSettingsScreen.class, intent).setup().get();
	}

	private static EditText field(final AlertDialog aDialog, final int aPicker) {
		return (EditText) aDialog.findViewById(aPicker).findViewById(R.id.time_value);
	}

	@Test
	public void dateAndTimeDialogsSetTheValuesGivenBack() throws Exception {
		final TimeSettingsScreen screen = open(0);
		assertFalse(screen.findPreference("repeatMode").isEnabled());
		assertFalse(screen.findPreference("validPeriod").isEnabled());
		assertEquals("Weekly", screen.findPreference("repeatMode").getSummary());

		final ListView rows = (ListView) screen.findViewById(android.R.id.list);
		rows.performItemClick(null, 0, 0);
		final DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2031, Calendar.MARCH, 2);
		Ui.click(date, AlertDialog.BUTTON_POSITIVE);

		rows.performItemClick(null, 1, 1);
		final AlertDialog time = (AlertDialog) ShadowDialog.getLatestDialog();
		// The am/pm picker is hidden, yet the summary is in 12-hour form.
		assertEquals(View.GONE, time.findViewById(R.id.picker_am_pm_layout).getVisibility());
		// The hour is set to 7, plus steps minute 20 to 21, and second 30 is untouched: 07:21:30.
		field(time, R.id.picker_hour).setText("7");
		time.findViewById(R.id.picker_minute).findViewById(R.id.time_plus).performClick();
		Ui.click(time, AlertDialog.BUTTON_POSITIVE);
		assertEquals("07:21:30 AM", screen.findPreference("setTime").getSummary());

		screen.onBackPressed();
		final Intent result = shadowOf(screen).getResultIntent();
		final Calendar expected = Calendar.getInstance();
		expected.set(2031, Calendar.MARCH, 2, 7, 21, 30);
		// Whole seconds, since each calendar keeps the milliseconds it was made with.
		assertEquals(expected.getTimeInMillis() / 1000, result.getLongExtra(Message.CALENDAR_KEY, 0) / 1000);
		assertEquals(Message.REPEAT_EVERY_WEEK, result.getIntExtra(Message.REPEAT_MODE_KEY, -1));
		assertEquals(0, result.getIntExtra(Message.VALID_PERIOD_KEY, -1));
	}

	@Test
	public void validPeriodsMapToPresetsOrTheCustomEntry() throws Exception {
		// Period 0 sits on the custom entry with the constantlyValid summary.
		ListPreference period = (ListPreference) open(0).findPreference("validPeriod");
		assertEquals("4", period.getValue());
		assertEquals(Ui.context().getString(R.string.constantlyValid), period.getSummary());

		// 7200 seconds match preset "1" and read 02:00:00.
		period = (ListPreference) open(7200).findPreference("validPeriod");
		assertEquals("1", period.getValue());
		assertEquals("02:00:00", period.getSummary());

		// 5415 = 3600 + 30 × 60 + 15 matches no preset, so the custom entry shows 01:30:15.
		final TimeSettingsScreen screen = open(5415);
		period = (ListPreference) screen.findPreference("validPeriod");
		assertEquals("4", period.getValue());
		assertEquals("01:30:15", period.getSummary());

		// a preset picked from the list
		period.getOnPreferenceChangeListener().onPreferenceChange(period, "2");
		// Preset "2" reads 06:00:00, and the dialog below starts from those six hours.
		assertEquals("06:00:00", period.getSummary());

		// the custom entry opens the period dialog with the current period
		assertFalse(period.getOnPreferenceChangeListener().onPreferenceChange(period, "4"));
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("6", field(dialog, R.id.picker_hour).getText().toString());
		field(dialog, R.id.picker_hour).setText("3");
		// Minus on seconds at 00 wraps to 59 without taking a minute away, giving 3 h, 0 min, 59
		// s.
		dialog.findViewById(R.id.picker_second).findViewById(R.id.time_minus).performClick();
		Ui.click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("03:00:59", period.getSummary());
		screen.onBackPressed();
		// The result carries the period in seconds: 3 × 3600 + 59 = 10859.
		assertEquals(3 * 3600 + 59, shadowOf(screen).getResultIntent().getIntExtra(Message.VALID_PERIOD_KEY, -1));
	}
}
