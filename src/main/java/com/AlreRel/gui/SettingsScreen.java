/*
 * Shows the settings preferences and manages the "HISTORY_SIZE" list preference, whose fixed
 * entries map to history sizes through Settings and whose user-defined entry opens a numeric input
 * dialog. A change away from STORE_ALL first asks for confirmation. An accepted size is saved,
 * finished messages beyond it are deleted from the database, and the summary is updated to the new
 * size. Changes applied from either dialog also resync the list selection.
 */
package com.AlreRel.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;

import com.PriroRa.R;
import com.AlreRel.engine.DbEngine;
import com.AlreRel.engine.Message;
import com.AlreRel.engine.Settings;

public class SettingsScreen extends PreferenceActivity {
	
	private Settings iSettings;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		addPreferencesFromResource(R.xml.settings);
        iSettings = new Settings(this);
        // Selection and summary start from the stored size.
        updateHistorySizeEntry();
        updateSummary(iSettings.getHistorySize());
		Preference historyPreference = findPreference(
		        "HISTORY_SIZE");
		historyPreference.setOnPreferenceChangeListener(
		        new HistorySizePreferenceListener());
	}
	
	private void updateHistorySizeEntry() {
        int historyValue = iSettings.getHistorySize();
        // The index comes from Settings' mapping, so the selected row follows the stored size
        // rather than the row last tapped.
        int entryIndex = iSettings.mapHistorySizeToEntry(historyValue);
        ListPreference sizePref = (ListPreference) 
                findPreference("HISTORY_SIZE");
        sizePref.setValueIndex(entryIndex);
	}
	
	private void updateHistorySizeValue(int aHistoryValue) {
	    iSettings.setHistorySize(aHistoryValue, true);
	    // The new size is stored before old messages are trimmed to it.
	    handleHistorySizeChanged(aHistoryValue);
	}
	
	private int getHistorySizeEntryIndex(Object aEntryValue) {
	    String entryValue = (String) aEntryValue;
        // Fallback for a value that is not a number: "3" yields 3, while non-numeric text yields
        // STORE_ALL_KEY.
        int entryIndex = Settings.STORE_ALL_KEY;
        try {
            entryIndex = Integer.parseInt(entryValue);
        }
        catch (NumberFormatException e) {}
        return entryIndex;
	}
	
	private void showConfirmNewHistorySize(final int aHistoryValue) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    String dialogMessage = String.format(getString(R.string.newHistorySizeDlg),
	                                                   aHistoryValue);
	    builder.setMessage(dialogMessage);
	    // Not cancelable, so only Yes or No closes it. No has no listener and leaves the stored
	    // size unchanged.
	    builder.setCancelable(false);
	    builder.setPositiveButton(getString(R.string.dialogYes), 
	            new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	            // Yes applies the size and then resyncs list selection and summary, since the
	            // triggering preference change was rejected.
	            updateHistorySizeValue(aHistoryValue);
	            updateHistorySizeEntry();
	            updateSummary(aHistoryValue);                
	        }
	    });
	    builder.setNegativeButton(getString(R.string.dialogNo), null);
	    builder.show();	    
	}
	
	/**
	 * Opens the database for a single trim and closes it in the finally block, even if the delete
	 * throws.
	 */
	private void handleHistorySizeChanged(int aHistorySize) {
	    DbEngine db = new DbEngine(this);
	    db.open();
	    try {
	        // drop already sent messages beyond the new history size
	        db.deleteBySendingStatus(Message.STATE_FINISHED, aHistorySize);
	    }
	    finally {
	        db.close();
	    }
	}
	
	private void showInputDialog(final int aInputValue) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.historySize);
        final EditText inputView = new EditText(this) {
            {
                // Input is limited by InputFilterMinMax with NO_STORING and STORE_ALL as bounds,
                // uses a numeric keyboard and is prefilled with the current size.
                setFilters(new InputFilter[] { new InputFilterMinMax(Settings.NO_STORING, Settings.STORE_ALL) });
                setRawInputType(InputType.TYPE_CLASS_NUMBER);
                setText(String.valueOf(aInputValue));
            }
        };
        builder.setView(inputView);        
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = inputView.getText().toString();
                // parseInt relies on the watcher below, which disables OK while the field is
                // empty.
                int historyValue = Integer.parseInt(value);
                // When confirmation is needed this returns false and the confirm dialog applies
                // the value instead.
                if (isNewHistorySizeAcceptable(historyValue)) {
                    updateHistorySizeValue(historyValue);
                    updateHistorySizeEntry();
                    updateSummary(historyValue);
                }
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, null);
        final AlertDialog dialog = builder.show();
        // Attached after builder.show(), because the positive button only exists once the dialog
        // is shown.
        inputView.addTextChangedListener(new TextWatcher () {
            @Override
            public void onTextChanged(CharSequence aNewValue, int start, int before, 
                    int count) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).
                setEnabled(aNewValue.length() > 0);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {}            
            @Override
            public void afterTextChanged(Editable s) {}
        });    
	}
	
	/**
	 * Only leaving STORE_ALL needs confirmation. STORE_ALL to 20 opens the confirm dialog and
	 * returns false, while 20 to 5 or any change to STORE_ALL returns true.
	 */
	private boolean isNewHistorySizeAcceptable(int aNewHistoryValue) {
	    boolean result = true;
	    int currentHistoryValue = iSettings.getHistorySize();
        if (currentHistoryValue == Settings.STORE_ALL && 
            aNewHistoryValue != Settings.STORE_ALL) {
            showConfirmNewHistorySize(aNewHistoryValue);
            result = false;
        }
        return result;
	}
	
	private void updateSummary(int aHistorySizeValue) {
	    String summary;
        switch (aHistorySizeValue) {
        case Settings.NO_STORING: {
            summary = getString(R.string.dontStoreSummary);
            break;
        }
        case Settings.STORE_ALL: {
            summary = getString(R.string.storeAllSummary);
            break;
        }
        default: {
            // Other sizes are shown as a plain number, so 25 shows "25".
            summary = String.valueOf(aHistorySizeValue);
        }
        }
        ListPreference sizePref = (ListPreference) 
                findPreference("HISTORY_SIZE");
        sizePref.setSummary(summary);
	}
	
	/**
	 * Decides whether a tapped list entry is applied directly, routed to the input dialog, or held
	 * back for confirmation.
	 */
	private class HistorySizePreferenceListener 
	                                    implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(
                Preference aPreference, Object aNewValue) {
            boolean valueAccepted = false;
            int entryIndex = getHistorySizeEntryIndex(aNewValue);
            // The user-defined entry is never accepted directly. The input dialog saves the value
            // and resyncs the selection, and returning false keeps the list from storing that
            // entry.
            if (entryIndex == Settings.STORE_USER_DEFINED_KEY) {
                showInputDialog(iSettings.getHistorySize());
            }
            else {
                int historyValue = iSettings.mapEntryToHistorySize(entryIndex);
                // A false result rejects the list change; if confirmation is pending, its Yes
                // handler applies the size later.
                valueAccepted = isNewHistorySizeAcceptable(historyValue);
                if (valueAccepted) {
                    updateHistorySizeValue(historyValue);
                    // No updateHistorySizeEntry is needed here, because returning true lets the
                    // ListPreference record the tapped entry itself.
                    updateSummary(historyValue);
                }
            }
            return valueAccepted;
        }    
    }
}
