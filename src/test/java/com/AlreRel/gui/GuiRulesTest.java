/*
 * Exercises InputFilterMinMax through its filter method and TimePickerDialog through its buttons.
 * The filter helpers build the text as it would be after typing, either at the end or over a
 * range. They return what the filter lets through: the typed text back means accepted, and an
 * empty string means refused.
 */
package com.AlreRel.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.text.SpannedString;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.AlreRel.Ui;
import com.PriroRa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The range filter of the number fields, and the 12-hour view of the time dialog */
@RunWith(RobolectricTestRunner.class)
public class GuiRulesTest {

	private static String filter(final InputFilterMinMax aFilter, final String aTyped, final String aExisting) {
		return filter(aFilter, aTyped, aExisting, aExisting.length(), aExisting.length());
	}

	/** Types aTyped in place of aExisting's characters aStart..aEnd */
	private static String filter(final InputFilterMinMax aFilter, final String aTyped, final String aExisting,
			final int aStart, final int aEnd) {
		return aFilter.filter(aTyped, 0, aTyped.length(), new SpannedString(aExisting), aStart, aEnd).toString();
	}

	@Test
	public void rangeFilterAcceptsOnlyNumbersThatStayInRange() {
		final InputFilterMinMax days = new InputFilterMinMax(1, 31);
		assertEquals("3", filter(days, "3", ""));
		assertEquals("1", filter(days, "1", "3"));
		// 3 then 5 would make 35, above 31; the line above makes 31, the maximum, which is kept.
		assertEquals("", filter(days, "5", "3"));
		assertEquals("", filter(days, "0", ""));
		assertEquals("", filter(days, "x", ""));
		// Bounds given in reverse order still form a range that holds 7.
		assertEquals("7", filter(new InputFilterMinMax("10", "1"), "7", ""));
		// With the third argument, 999 is refused even though it lies within 0..999.
		assertEquals("", filter(new InputFilterMinMax("0", "999", "2"), "9", "99"));
		// typed before the text, or over a selection
		assertEquals("1", filter(days, "1", "5", 0, 0));
		// Typed before 1, the 4 would make 41 and is refused; typed over the whole of 30, the 9
		// alone is judged.
		assertEquals("", filter(days, "4", "1", 0, 0));
		assertEquals("9", filter(days, "9", "30", 0, 2));
	}

	@Test
	public void twelveHourViewTurnsAmAndPmIntoHoursOfTheDay() {
		final int[] chosen = new int[3];
		// An activity context is used because showing the dialog needs an activity window.
		final TimePickerDialog dialog = new TimePickerDialog(Robolectric.buildActivity(AboutScreen.class).setup().get(),
				"", 0, 5, 0, false, 0, new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(final int aHourOfDay, final int aMinute, final int aSecond) {
						chosen[0] = aHourOfDay;
						chosen[1] = aMinute;
						chosen[2] = aSecond;
					}
				});
		dialog.show();
		final View hour = dialog.findViewById(R.id.picker_hour);
		// Hour 0 in 12-hour view shows as 12 with AM, and OK turns it back into 0.
		assertEquals("12", ((EditText) hour.findViewById(R.id.time_value)).getText().toString());
		final Button amPm = (Button) dialog.findViewById(R.id.picker_am_pm);
		assertEquals(Ui.context().getString(R.string.am), amPm.getText().toString());
		Ui.click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, chosen[0]);

		dialog.show();
		// The same dialog is shown again with its fields as they were. Plus on 12 wraps to 1, and
		// with PM this gives 13.
		hour.findViewById(R.id.time_plus).performClick();
		assertEquals("1", ((EditText) hour.findViewById(R.id.time_value)).getText().toString());
		amPm.performClick();
		assertEquals(Ui.context().getString(R.string.pm), amPm.getText().toString());
		Ui.click(dialog, AlertDialog.BUTTON_POSITIVE);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(13, chosen[0]);
		assertEquals(5, chosen[1]);
	}
}
