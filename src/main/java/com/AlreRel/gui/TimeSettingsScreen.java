/*
 * Edits a message's date, time, repeat mode and valid period on a preference screen, then hands
 * the values back to the caller. onCreate reads the starting values from the launching intent's
 * extras. Each prepare method then binds one preference from the XML screen, sets its summary and
 * attaches a listener. Clicks open dialogs built in onCreateDialog, and their listeners write into
 * the shared Calendar and seconds field and refresh the summaries. Registration status, checked on
 * create and on resume, can disable repeat mode and valid period. Pressing back puts every value
 * into the intent as an OK result.
 */
package com.AlreRel.gui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.format.DateFormat;
import android.widget.DatePicker;

import com.PriroRa.R;
import com.AlreRel.engine.Message;
import com.ralbetix.registration.lib.RegistrationEngine;
import com.ralbetix.registration.lib.RegistrationStatus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * List of time fields (date, time, repeat type, valid period), that
 * could be changed.
 */
public class TimeSettingsScreen extends PreferenceActivity {

    /**
     * Dialog ids passed to showDialog and dispatched in onCreateDialog; each must map to a case
     * there, or onCreateDialog returns null.
     */
    private static final int DIALOG_DATE = 1;
    private static final int DIALOG_TIME = 2;
    private static final int DIALOG_VALID_PERIOD = 3;

    /**
     * Holds both the date and the time being edited; the date and time dialogs each overwrite only
     * their own fields, and onBackPressed returns its millis.
     */
    private Calendar iDateTime = Calendar.getInstance();
    /**
     * Replaced in prepareDatePicker with the locale's date format, so the default instance here is
     * only used if that step is skipped.
     */
    private SimpleDateFormat iDateFormatter = new SimpleDateFormat();
    /**
     * Its pattern is set in prepareTimePicker, which must run before the time summary or the time
     * dialog's title is formatted.
     */
    private SimpleDateFormat iTimeFormat = new SimpleDateFormat();
    private SimpleDateFormat iValidPeriodFormat = new SimpleDateFormat("HH:mm:ss");
    private Preference iDatePicker;
    private Preference iTimePicker;
    private ListPreference iRepeatMode;
    private ListPreference iValidPeriod;
    /**
     * The valid period value that is actually returned; the list preference only mirrors it for
     * display.
     */
    private int iValidPeriodInSeconds;
    private RegistrationEngine iRegEngine;
    
    /**
     * If flag is true, all preference items are disabled to show report's details 
     * (only to view data).
     * Otherwise all are active.
     */
    private boolean iReadOnlyMode;
    
    private final int SECONDS_IN_HOUR = 3600;
    private final int SECONDS_IN_MINUTE = 60;
    private final int MINUTES_IN_HOUR = 60;

    // Returns selected repeat mode.
    private int getRepeatMode() {
        String repeatModeStr = iRepeatMode.getValue();
        // The list's entry values must be numeric strings, or parseInt throws when the result is
        // built.
        int repeatModeValue = Integer.parseInt(repeatModeStr);
        return repeatModeValue;
    }

    // Returns selected valid period.
    private int getValidPeriod() {
        return iValidPeriodInSeconds;
    }

    private void prepareDatePicker() {
    	// Get date format according to user locale preferences 
    	iDateFormatter = (SimpleDateFormat)DateFormat.getDateFormat(getApplicationContext());
        // Find date preference in xml, set summary to selected date.
        iDatePicker = this.getPreferenceScreen().findPreference("setDate");
        // Formats the Calendar's current instant, so the summary shows the date received in the
        // intent extras.
        iDatePicker.setSummary(iDateFormatter.format(iDateTime.getTime()));
        // Disable, if read-only mode is active
        iDatePicker.setEnabled(!iReadOnlyMode);
        if (!iReadOnlyMode) {
	        // Register onClickListener.
	        iDatePicker.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	            public boolean onPreferenceClick(Preference aPreference) {
	                showDialog(DIALOG_DATE);
	                return true;
	            }
	        });
        }
    }

    private void prepareTimePicker() {
        boolean is24HourFormat = DateFormat.is24HourFormat(this);
        if (is24HourFormat) {
            iTimeFormat.applyLocalizedPattern("HH:mm:ss");
        } else {
            iTimeFormat.applyLocalizedPattern("hh:mm:ss a");
        }
        // Find time preference in xml, set summary to selected time.
        iTimePicker = findPreference("setTime");
        iTimePicker.setSummary(iTimeFormat.format(iDateTime.getTime()));
        // Disable, if read-only mode is active
        iTimePicker.setEnabled(!iReadOnlyMode);
        if (!iReadOnlyMode) {
	        // Register onClickListener.
	        iTimePicker.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	            public boolean onPreferenceClick(Preference preference) {
	                showDialog(DIALOG_TIME);
	                // Returning false here, unlike the date listener, only tells the framework
	                // that the click was not fully handled; the dialog is still shown.
	                return false;
	            }
	        });
        }
    }

    private void prepareRepeatModePref(int aRepeatMode) {
        // Find repeat mode preference in xml, check value, add summary.
        iRepeatMode = (ListPreference) this.getPreferenceScreen().findPreference("repeatMode");
        // The incoming repeat mode is used directly as a list index, so its value must lie within
        // the entries' range.
        iRepeatMode.setValueIndex(aRepeatMode);
        iRepeatMode.setSummary(iRepeatMode.getEntry());
        // Disable, if read-only mode is active
        iRepeatMode.setEnabled(!iReadOnlyMode);
        // Register onChangeListener.
        iRepeatMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                CharSequence[] entries = iRepeatMode.getEntries();
                // The new value is used as an index into the entries, so each entry value must
                // equal its own position for the summary to match the selection.
                int index = Integer.parseInt((String) newValue);
                iRepeatMode.setSummary(entries[index]);
                return true;
            }
        });
    }
    
    /**
     * Bring to the front, update registration status and enable/disable
     * premium features. 
     */
    @Override
    protected void onResume() {
    	super.onResume();
		// Refreshes the status before the features are enabled, so a registration made elsewhere
		// takes effect when the screen comes back.
		iRegEngine.updateRegistrationStatus();
		updateUnregisteredFeatures();
    }
    
    /**
     * Accordingly current registration status enables/disables
     * corresponding preferences.
     */
    private void updateUnregisteredFeatures() {
		RegistrationStatus status = iRegEngine.getRegistrationStatus();
		if (!status.isRegistered()) {
			// Unregistered users always get these two preferences disabled, whatever the read-only
			// flag is.
			iRepeatMode.setEnabled(false);
			iValidPeriod.setEnabled(false);
		} else {
	        // When registered, the read-only flag decides, matching what the prepare methods set.
	        iRepeatMode.setEnabled(!iReadOnlyMode);
	        iValidPeriod.setEnabled(!iReadOnlyMode);
		}
    }

    private void prepareValidPeriodPref(int aValidPeriod) {
        // Save already existed value in seconds
    	iValidPeriodInSeconds = aValidPeriod;
        // Find radio button that is corresponding to valid period, add summary,
        // check value.
        int preferenceIndex = getPreferenceValue(aValidPeriod);
        iValidPeriod = (ListPreference) getPreferenceScreen().findPreference("validPeriod");
        iValidPeriod.setValueIndex(preferenceIndex);
        updateValidPeriodSummary();
        // Disable, if read-only mode is active
        iValidPeriod.setEnabled(!iReadOnlyMode);
        // Register onChangeListener.
        iValidPeriod.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean preferenceResult = false;
                int index = Integer.parseInt((String) newValue);
                // Returning false for the own-period choice leaves the list value unchanged; the
                // dialog listener selects and summarises it once a period is picked.
                if (index == Message.OWN_VALID_PERIOD) {
                    // Special value: 4 - means user defined period
                    showDialog(DIALOG_VALID_PERIOD);
                } else {
                    // Predefined period
                    iValidPeriodInSeconds = convertPreferenceValueToValidPeriod(index);
                    // Update summary
                    updateValidPeriodSummary();
                    preferenceResult = true;
                }
                return preferenceResult;
            }
        });
    }

    @Override
    public void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        // Show time settings preferences
        addPreferencesFromResource(R.xml.time_settings);
        // Create registration engine
        iRegEngine = new RegistrationEngine(this);
        // Get passed values.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Extras must be present, or getExtras returns null and these reads throw; a missing key
        // yields 0 or false.
        long dateTime = extras.getLong(Message.CALENDAR_KEY);
        iDateTime.setTimeInMillis(dateTime);
        int repeatMode = extras.getInt(Message.REPEAT_MODE_KEY);
        int validPeriod = extras.getInt(Message.VALID_PERIOD_KEY);
        iReadOnlyMode = extras.getBoolean(MsgScreen.READ_ONLY_MODE_KEY);
        // Prepare preferences.
        prepareDatePicker();
        prepareTimePicker();
        prepareRepeatModePref(repeatMode);
        prepareValidPeriodPref(validPeriod);
        // The prepare calls must come first, because this step uses the repeat-mode and
        // valid-period preferences they look up.
        updateUnregisteredFeatures();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // With the legacy showDialog API, each id's dialog is created once and then reused, so the
        // initial values passed below are taken from the state at first creation.
        AlertDialog dialog = null;
        switch (id) {
            case DIALOG_DATE:
                dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Sets only year, month and day; the hour, minute and second already in
                        // the Calendar are kept.
                        iDateTime.set(year, monthOfYear, dayOfMonth);
                        iDatePicker.setSummary(iDateFormatter.format(iDateTime.getTime()));
                    }
                }, iDateTime.get(Calendar.YEAR), iDateTime.get(Calendar.MONTH), iDateTime.get(Calendar.DATE));
                break;
            case DIALOG_TIME:
                TimePickerDialog timePickerDlg = new TimePickerDialog(this,iTimeFormat.format(iDateTime.getTime()),
                    iDateTime.get(Calendar.HOUR_OF_DAY), iDateTime.get(Calendar.MINUTE), iDateTime.get(Calendar.SECOND),
                    true, 0,
                    new TimePickerDialog.OnTimeSetListener() {

                        public void onTimeSet(int hourOfDay, int minute, int second) {
                            // Sets HOUR_OF_DAY, so the 24-hour value is stored even when the
                            // summary uses the 12-hour pattern.
                            iDateTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            iDateTime.set(Calendar.MINUTE, minute);
                            iDateTime.set(Calendar.SECOND, second);
                            iTimePicker.setSummary(iTimeFormat.format(iDateTime.getTime()));
                        }
                    });
                dialog = timePickerDlg;
                break;
            case DIALOG_VALID_PERIOD:
                // Splits the stored seconds for the picker: 5430 s gives 1 h, 30 min, 30 s.
                int hours = getValidHours();
                int minutes = getValidMinutes();
                int seconds = getValidSeconds();
                TimePickerDialog validPeriodPickerDlg = new TimePickerDialog(this,
                    "", hours, minutes, seconds, true,
                    1,
                    new TimePickerDialog.OnTimeSetListener() {

                        public void onTimeSet(int hourOfDay, int minute, int second) {
                            // Rebuilds the total in seconds: 1 h, 30 min, 30 s gives 3600 + 1800 +
                            // 30 = 5430.
                            iValidPeriodInSeconds = hourOfDay * SECONDS_IN_HOUR;
                            iValidPeriodInSeconds += minute * SECONDS_IN_MINUTE + second;
                            // The field is assigned above before this call, as getPreferenceValue
                            // requires; a period such as 5430 s maps to the own-period entry.
                            int preferenceIndex = getPreferenceValue(iValidPeriodInSeconds);
                            iValidPeriod.setValueIndex(preferenceIndex);
                            updateValidPeriodSummary();
                        }
                    });
                dialog = validPeriodPickerDlg;
                break;
        }
        return dialog;
    }

    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        // Writes back into the same intent that started the screen, so the caller gets its
        // original extras plus the edited values; super is not called, and finish closes the
        // screen.
        intent.putExtra(Message.CALENDAR_KEY, iDateTime.getTimeInMillis());
        intent.putExtra(Message.REPEAT_MODE_KEY, getRepeatMode());
        intent.putExtra(Message.VALID_PERIOD_KEY, getValidPeriod());
        setResult(RESULT_OK, intent);
        finish();
    }

    // Returns valid period in seconds.
    private int convertPreferenceValueToValidPeriod(int aSelectedItem) {
        int validPeriodInSeconds = 0;
        // Any index without a case, including the own-period index, gives 0 seconds.
        switch (aSelectedItem) {
            case Message.VALID_1_HOUR:
                validPeriodInSeconds = Message.VALID_1_HOUR_VALUE * SECONDS_IN_HOUR;
                break;
            case Message.VALID_2_HOURS:
                validPeriodInSeconds = Message.VALID_2_HOURS_VALUE * SECONDS_IN_HOUR;
                break;
            case Message.VALID_6_HOURS:
                validPeriodInSeconds = Message.VALID_6_HOURS_VALUE * SECONDS_IN_HOUR;
                break;
            case Message.VALID_12_HOURS:
                validPeriodInSeconds = Message.VALID_12_HOURS_VALUE * SECONDS_IN_HOUR;
                break;
        }
        return validPeriodInSeconds;
    }

    // Converts valid period in seconds to preference value.
    private int getPreferenceValue(int aValidPeriod) {
        int preferenceVal;
        // The always-valid value maps straight to the own-period entry.
        if (aValidPeriod == Message.VALID_ALWAYS_VALUE) {
            preferenceVal = Message.OWN_VALID_PERIOD;
        } else {
            int hours = iValidPeriodInSeconds / SECONDS_IN_HOUR;
            preferenceVal = convertValidPeriodToPreferenceValue(hours);
            // A remainder means the period is not whole hours, for example 5400 s, which is 1.5 h,
            // so only the own-period entry can represent it, even though 5400 / 3600 = 1 would
            // match the one-hour case.
            boolean isUserSelectedPeriod = (iValidPeriodInSeconds % SECONDS_IN_HOUR) != 0;
            if (preferenceVal == -1 || isUserSelectedPeriod) {
                preferenceVal = Message.OWN_VALID_PERIOD;
            }
        }
        return preferenceVal;
    }

    // Returns preference value by hours.
    private int convertValidPeriodToPreferenceValue(int aValidPeriod) {
        // -1 signals an hour count that has no predefined entry; getPreferenceValue turns it into
        // the own-period index.
        int preferenceIndex = -1;
        switch (aValidPeriod) {
            case Message.VALID_1_HOUR_VALUE:
                preferenceIndex = Message.VALID_1_HOUR;
                break;
            case Message.VALID_2_HOURS_VALUE:
                preferenceIndex = Message.VALID_2_HOURS;
                break;
            case Message.VALID_6_HOURS_VALUE:
                preferenceIndex = Message.VALID_6_HOURS;
                break;
            case Message.VALID_12_HOURS_VALUE:
                preferenceIndex = Message.VALID_12_HOURS;
                break;
        }
        return preferenceIndex;
    }

    private void updateValidPeriodSummary() {
    	// Use built-in date formatter to convert the period to HH:MM:SS
    	String summaryStr;
        if (iValidPeriodInSeconds != Message.VALID_ALWAYS_VALUE) {
        	// Treats the period as an instant that many seconds after the epoch and then removes
        	// the zone offset, so formatting in the local zone prints the period itself: 5400 s
        	// becomes 01:30:00.
        	Date validTime = new Date(iValidPeriodInSeconds * 1000);
        	int offset = iDateTime.getTimeZone().getOffset(validTime.getTime());
        	validTime.setTime(validTime.getTime() - offset);
        	summaryStr = iValidPeriodFormat.format(validTime);
        }
        else {
        	summaryStr = getString(R.string.constantlyValid);
        }
        iValidPeriod.setSummary(summaryStr);
    }

    private int getValidHours() {
    	return iValidPeriodInSeconds / SECONDS_IN_HOUR;
    }

    private int getValidMinutes() {
    	// Total minutes minus the minutes already counted in whole hours: 5430 s gives 90 - 60 =
    	// 30.
    	int minutes = iValidPeriodInSeconds / SECONDS_IN_MINUTE;
    	minutes -= getValidHours() * MINUTES_IN_HOUR;
    	return minutes;
    }
    
    private int getValidSeconds() {
    	// Seconds left after the whole minutes: 5430 % 60 = 30.
    	return iValidPeriodInSeconds % SECONDS_IN_MINUTE;
    }
}
