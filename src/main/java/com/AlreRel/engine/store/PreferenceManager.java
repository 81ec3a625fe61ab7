/*
 * Builds the default SharedPreferences from one file in the context's files directory. It restores
 * an earlier stored instance when the file can be read and holds one, and otherwise starts empty.
 * Either way the result is bound to that file, so later commits write back to it.
 */
package com.AlreRel.engine.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralbetix.utils.FileStoreUtils;

import java.io.File;

/**
 * Provides default shared preferences that are stored as a serialized file
 * in the application files directory.
 */
public final class PreferenceManager {
    private static final String DEFAULT_PREFERENCES = "default.preferences";
	
    public static SharedPreferences getDefaultSharedPreferences(final Context aContext) {
		Object store = null;
		final File prefsFile = getPreferencesFile(aContext, DEFAULT_PREFERENCES);
		
		if (prefsFile.exists() && prefsFile.canRead() ) {
			store = FileStoreUtils.readStore(prefsFile);
		}
		
		final SerializedSharedPreferences prefs;
		// Null, or an object of any other type, falls back to an empty store.
		if (store != null && store instanceof SerializedSharedPreferences) {
			prefs = (SerializedSharedPreferences)store;
			prefs.initialize(prefsFile);
		} else {
			prefs = new SerializedSharedPreferences();
			prefs.initialize(prefsFile);
		}
		return prefs;
	}
    
    private static File getPreferencesFile(final Context aContext, final String aFileName) {
    	final File prefsFile = new File(aContext.getFilesDir(), aFileName);
    	return prefsFile;
	}	
}
