package com.AlreRel.engine;

import android.content.Context;
import android.content.SharedPreferences;

import com.AlreRel.engine.store.PreferenceManager;

/**
 * Application settings stored in preferences
 */
public class Settings {

	/** Key for history size. Number of stored messages. */
	public static final String HISTORY_SIZE_KEY 		= "HISTORY_SIZE";
	
	/** Store limited count of messages. 10 messages. */
	public static final int STORE_10 							= 10;
	/** Store limited count of messages. 25 messages. */
	public static final int STORE_25 							= 25;
	/** Store all messages. */
	public static final int STORE_ALL 							= 999;
	/** Store limited count of messages. No storing. */
	public static final int NO_STORING 							= 0;
	
	/**
	 * Unlike the entry keys below, this is a string value, not an int.
	 */
	public static final String HISTORY_USER_DEFINED 	= "USER_DEFINED";
	
	
	// Constants for List preference in Preferences class
	/** Store no messages = 0*/
	public static final int NO_STORING_KEY 			= 0;
	/** Number of stored messages set to 10 */
	public static final int STORE_10_KEY 			= 1;
	/** Number of stored messages set to 25 */
	public static final int STORE_25_KEY 			= 2;
	/** All messages are stored */
	public static final int STORE_ALL_KEY 			= 3;
	/** User defined value of number stored messages */
	public static final int STORE_USER_DEFINED_KEY  = 4;
	
	
	SharedPreferences iPreferences;
	
	/**
	 * Constructor.
	 */
	public Settings(Context aContext) {
		iPreferences = PreferenceManager.getDefaultSharedPreferences(aContext);
	}
	
	/**
	 * Get number of stored messages.
	 * @return number of stored messages, STORE_ALL when not set.
	 */
	public int getHistorySize() {
		// Unset history means STORE_ALL, so nothing is trimmed after sending.
		return iPreferences.getInt(HISTORY_SIZE_KEY, STORE_ALL);
	}
	
	/**
	 * Sets history size value
	 * @param aHistorySize number of stored messages
	 * @param aCommit true when changes should be commited immediatelly. Only from UI
	 */
	public void setHistorySize(int aHistorySize, boolean aCommit) {
		// Set history size for default prefs
		SharedPreferences.Editor ownPrefs = iPreferences.edit();
		ownPrefs.putInt(HISTORY_SIZE_KEY, aHistorySize);
		// Without commit the value is applied, which doesn't wait for the result.
		if (aCommit)
			ownPrefs.commit();
		else
			ownPrefs.apply();
	}
	
	
	
	/**
	 * Map key used by user interface to history size. History size from engine is number of messages.
	 * As large as counting messages would be not so much useful, different numbers are mapped to
	 * integer value used by user interface to identify appropriate item
	 * @param aEntryValue special values used by ListPrefernce
	 * @return number of messages - value of appropriate constant.
	 * If not some of the special key value, STORE_ALL is returned
	 */
	public int mapEntryToHistorySize(int aEntryValue) {
		int lReturn;
		
		// Entry keys are ListPreference indices (0–4), while results are message counts. Example:
		// entry 1 gives 10 messages. STORE_USER_DEFINED_KEY and unknown keys fall through to
		// STORE_ALL.
		switch (aEntryValue) {
			case NO_STORING_KEY: {
				lReturn = NO_STORING;
				break;
			}

			case STORE_10_KEY: {
				lReturn = STORE_10;
				break;
			}

			case STORE_25_KEY: {
				lReturn = STORE_25;
				break;
			}
				
			case STORE_ALL_KEY: 
			default: {
				lReturn = STORE_ALL;
			}
		}
		
		return lReturn;
	}
	
	/**
	 * Reverse method to {@link #mapEntryToHistorySize}. Returns key representing given number of messages.
	 * @param aHistorySize number of stored messages. Mapped to UI item or used as othe value.
	 * @return key of history size in ListPreference. NO_STORING_KEY when aHistorySize is zero,
	 * STORE_10_KEY when aHistorySize is 10, STORE_25_KEY when aHistorySize is 25, 
	 * STORE_ALL_KEY when aHistorySize is 999. Otherwise STORE_USER_DEFINED_KEY
	 */
	public int mapHistorySizeToEntry(int aHistorySize) {
		int lReturn;
		
		// For keys 0–3 this is the exact reverse of mapEntryToHistorySize. Any other count, e.g.
		// 15, gives STORE_USER_DEFINED_KEY, which mapEntryToHistorySize turns into STORE_ALL, not
		// back into 15.
		switch (aHistorySize) {
			case STORE_10: {
				lReturn = STORE_10_KEY;
				break;
			}

			case STORE_25: {
				lReturn = STORE_25_KEY;
				break;
			}

			case STORE_ALL: {
				lReturn = STORE_ALL_KEY;
				break;
			}
				
			case NO_STORING: {
				lReturn = NO_STORING_KEY;
				break;
			}
				
			default: {
				lReturn = STORE_USER_DEFINED_KEY;
			}
		}
		
		return lReturn;
	}
}
