/*
 * Builds an alert dialog that edits a time as three numeric fields and reports it back as an hour
 * of the day. The constructor turns the incoming hour into what the view shows, and preparePicker
 * wires each field's range filter and its wrap-around plus and minus buttons. The AM/PM button
 * flips iPm. When OK is pressed, onClick reads the three fields and undoes the 12-hour conversion
 * with iPm before calling the listener. Cancel has no listener, so it only closes the dialog.
 */
package com.AlreRel.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.PriroRa.R;

/**
 * Dialog for choosing hours, minutes and seconds. Each field is a numeric picker: its value stands
 * between a plus and a minus button and InputFilterMinMax keeps it in range. AM/PM is shown only
 * when the dialog is not in 24-hour view. OK hands the chosen time to the listener, Cancel closes.
 */
public class TimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	/**
	 * Receives the time chosen in the dialog
	 */
	public interface OnTimeSetListener {
		/**
		 * Called when OK is pressed
		 * @param aHourOfDay hour, 0..23
		 * @param aMinute minute
		 * @param aSecond second
		 */
		void onTimeSet(int aHourOfDay, int aMinute, int aSecond);
	}

	private final OnTimeSetListener iListener;
	private final boolean iIs24HourView;
	private EditText iHour;
	private EditText iMinute;
	private EditText iSecond;
	private Button iAmPm;
	/** true while the 12-hour view shows PM */
	private boolean iPm;

	/**
	 * @param aContext context of the dialog
	 * @param aTitle dialog title
	 * @param aHourOfDay initial hour, 0..23
	 * @param aMinute initial minute
	 * @param aSecond initial second
	 * @param aIs24HourView true for hours 0..23, false for 1..12 with AM/PM
	 * @param aDialogType 0 for a time of day, 1 for a valid period, as the callers pass it; the
	 *            dialog itself looks the same for both
	 * @param aListener receives the chosen time
	 */
	public TimePickerDialog(final Context aContext, final String aTitle, final int aHourOfDay,
			final int aMinute, final int aSecond, final boolean aIs24HourView, final int aDialogType,
			final OnTimeSetListener aListener) {
		super(aContext);
		iListener = aListener;
		iIs24HourView = aIs24HourView;
		setTitle(aTitle);

		final View view = LayoutInflater.from(aContext).inflate(R.layout.time_picker_dialog, null);
		setView(view);
		setButton(BUTTON_POSITIVE, aContext.getString(R.string.btn_ok), this);
		// The cast picks the listener overload of setButton; a bare null would also match the
		// Message overload and would not compile.
		setButton(BUTTON_NEGATIVE, aContext.getString(R.string.btn_cancel), (OnClickListener) null);

		int hour = aHourOfDay;
		// iPm is taken from the 24-hour value before it is converted, so 13 gives PM. In 24-hour
		// view onClick never reads it.
		iPm = aHourOfDay >= 12;
		// In 12-hour view the hour is mapped onto 1..12: 13 gives (13 + 11) % 12 + 1 = 1, and 23
		// gives 34 % 12 + 1 = 11.
		if (!iIs24HourView) {
			// 0 and 12 show as 12
			hour = (aHourOfDay + 11) % 12 + 1;
		}
		iHour = preparePicker(view, R.id.picker_hour, iIs24HourView ? 0 : 1, iIs24HourView ? 23 : 12, hour);
		iMinute = preparePicker(view, R.id.picker_minute, 0, 59, aMinute);
		iSecond = preparePicker(view, R.id.picker_second, 0, 59, aSecond);

		final View amPmLayout = view.findViewById(R.id.picker_am_pm_layout);
		if (iIs24HourView) {
			amPmLayout.setVisibility(View.GONE);
		} else {
			iAmPm = (Button) view.findViewById(R.id.picker_am_pm);
			updateAmPm();
			iAmPm.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View aView) {
					iPm = !iPm;
					updateAmPm();
				}
			});
		}
	}

	/**
	 * Sets up one numeric picker: range filter, initial value and the plus and minus buttons,
	 * which wrap around at the ends of the range.
	 * @return the value field of the picker
	 */
	private EditText preparePicker(final View aDialogView, final int aPickerId, final int aMin,
			final int aMax, final int aValue) {
		final View picker = aDialogView.findViewById(aPickerId);
		final EditText value = (EditText) picker.findViewById(R.id.time_value);
		value.setFilters(new InputFilter[] { new InputFilterMinMax(aMin, aMax) });
		value.setText(String.valueOf(aValue));
		picker.findViewById(R.id.time_plus).setOnClickListener(new View.OnClickListener() {
			public void onClick(final View aView) {
				// An empty field counts as aMin, so plus turns it into aMin + 1. Past aMax it
				// wraps, so 12 in the 1..12 hour field becomes 1.
				int newValue = getValue(value, aMin) + 1;
				value.setText(String.valueOf(newValue > aMax ? aMin : newValue));
			}
		});
		picker.findViewById(R.id.time_minus).setOnClickListener(new View.OnClickListener() {
			public void onClick(final View aView) {
				int newValue = getValue(value, aMin) - 1;
				// Below aMin it wraps to aMax, so minus on 0 in a minute field gives 59.
				value.setText(String.valueOf(newValue < aMin ? aMax : newValue));
			}
		});
		return value;
	}

	/**
	 * @return the number in the field, or aDefault when the field is empty
	 */
	private static int getValue(final EditText aField, final int aDefault) {
		final String text = aField.getText().toString();
		// Only the empty case gets the default; any other text goes straight to parseInt.
		return text.length() == 0 ? aDefault : Integer.parseInt(text);
	}

	private void updateAmPm() {
		iAmPm.setText(iPm ? R.string.pm : R.string.am);
	}

	/**
	 * OK button: hands the chosen time, as hour of day, to the listener
	 */
	@Override
	public void onClick(final DialogInterface aDialog, final int aWhich) {
		int hour = getValue(iHour, 0);
		if (!iIs24HourView) {
			// Undoes the view's 1..12 numbering: 12 AM gives 12 % 12 + 0 = 0, 12 PM gives 0 + 12 =
			// 12, and 1 PM gives 1 + 12 = 13.
			hour = hour % 12 + (iPm ? 12 : 0);
		}
		iListener.onTimeSet(hour, getValue(iMinute, 0), getValue(iSecond, 0));
	}
}
