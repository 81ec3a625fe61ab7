/*
 * Keeps preference values in an in-memory map and writes the whole object to its bound file on
 * every commit. Reads go straight to the map under the instance lock. Changes are staged in an
 * editor, merged into the map on commit, and then the object is written and registered listeners
 * are told each changed key. The file and the listener map are transient, so an instance needs
 * initialize before use; both the constructor and the loading code call it.
 */
package com.AlreRel.engine.store;

import android.content.SharedPreferences;

import com.ralbetix.utils.FileStoreUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * SharedPreferences implementation that stores its values
 * in a serialized file on the file system.
 * @note This class is not synchronized between
 * different processes!
 */
class SerializedSharedPreferences implements SharedPreferences, Serializable {

	/**
	 * Staged changes reach the preferences only on commit. Each editor has its own staging map and
	 * lock, so separate editors do not see each other's pending changes.
	 */
	public final class EditorImpl implements Editor {

		/**
		 * Maps each key to its new value, or to this editor as a removal marker.
		 */
		private final Map<String, Object> iModified = new HashMap<String, Object>();
		private boolean iClear = false;

		@Override
		public Editor putString(final String key, final String value) {
			synchronized (this) {
				iModified.put(key, value);
				return this;
			}
		}

		@Override
		public Editor putInt(final String key, final int value) {
			synchronized (this) {
				iModified.put(key, value);
				return this;
			}
		}

		@Override
		public Editor putLong(final String key, final long value) {
			synchronized (this) {
				iModified.put(key, value);
				return this;
			}
		}

		@Override
		public Editor putFloat(final String key, final float value) {
			synchronized (this) {
				iModified.put(key, value);
				return this;
			}
		}

		@Override
		public Editor putBoolean(final String key, final boolean value) {
			synchronized (this) {
				iModified.put(key, value);
				return this;
			}
		}

		@Override
		public Editor putStringSet(final String key, final Set<String> values) {
			synchronized (this) {
				// A copy, so the stored set is serializable and later changes of the caller's set
				// don't reach it.
				iModified.put(key, new HashSet<String>(values));
				return this;
			}
		}

		@Override
		public Editor remove(final String key) {
			synchronized (this) {
				// the editor itself marks a key for removal
				iModified.put(key, this);
				return this;
			}
		}

		@Override
		public Editor clear() {
			synchronized (this) {
				iClear = true;
				return this;
			}
		}

		@Override
		public boolean commit() {
			boolean hasListeners = false;
			List<String> keysModified = null;
			Set<OnSharedPreferenceChangeListener> listeners = null;
			boolean returnValue;
			
			// Locks the preferences first and the editor second. Editor setters take only the
			// editor lock and readers only the preferences lock, so no two threads wait on these
			// locks in reverse order.
			synchronized (SerializedSharedPreferences.this) {
				hasListeners = iListeners.size() > 0;
				if (hasListeners) {
		            keysModified = new ArrayList<String>();
		            // The listeners are copied under the lock, so callbacks run later without
		            // holding it, and registrations made during callbacks do not disturb the loop.
		            listeners = new HashSet<OnSharedPreferenceChangeListener>(iListeners.keySet());
				}

				synchronized (this) {
					// Clear runs before the staged puts. So edit().putInt("a", 1).clear().commit()
					// leaves only "a"=1, whatever order the calls were made in.
					if (iClear) {
						iValues.clear();
						iClear = false;
					}

					for (final Map.Entry<String, Object> e : iModified.entrySet()) {
						final String k = e.getKey();
						final Object v = e.getValue();
						// Removing a key that is absent still reports that key to listeners.
						if (v == this) {
							iValues.remove(k);

						} else {
							iValues.put(k, v);
						}

						if (hasListeners) {
							keysModified.add(k);
						}
					}

					iModified.clear();
				}
				
				// The file is written while the lock is held, so a concurrent commit cannot change
				// the map during this write.
				returnValue = FileStoreUtils.writeStore(SerializedSharedPreferences.this, iPrefsFile);
			}
			
			if (hasListeners) {
				// Listeners are called after the write, even if it failed. Each listener is called
				// once per staged key, walking the keys backwards from the staging map's iteration
				// order.
				for (int i = keysModified.size() - 1; i >= 0; i--) {
					final String key = keysModified.get(i);
					for (final OnSharedPreferenceChangeListener listener : listeners) {
						if (listener != null) {
							listener.onSharedPreferenceChanged(SerializedSharedPreferences.this, key);
						}
					}
				}
			}

			return returnValue;
		}

		@Override
		public void apply() {
			// Written at once, like commit; only the result is not reported.
			commit();
		}

	}

	private HashMap<String, Object> iValues = new HashMap<String, Object>();
	private static final long serialVersionUID = 7834254531341686306L;
	private transient File iPrefsFile;
	/**
	 * One shared placeholder value. The weak map is used only for its keys, as a set of listeners
	 * that the garbage collector may drop once nothing else references them.
	 */
	private static final transient Object iContent = new Object();
	private transient WeakHashMap<OnSharedPreferenceChangeListener, Object> iListeners;

	/**
	 * Starts unbound to any file; PreferenceManager binds it afterwards.
	 */
	public SerializedSharedPreferences() {
		initialize(null);
	}
	
	/**
	 * Sets the backing file and prepares the listener storage
	 * @param aPrefsFile file the preferences are written to
	 */
	public void initialize(final File aPrefsFile) {
		iPrefsFile = aPrefsFile;

		// The listener map is created only when absent, so calling initialize again rebinds the
		// file but keeps registered listeners.
		if (iListeners == null) {
			iListeners = new WeakHashMap<OnSharedPreferenceChangeListener, Object>();
		}
	}

	@Override
	public boolean contains(final String aKey) {
		synchronized (this) {
			return iValues.containsKey(aKey);
		}
	}

	@Override
	public SharedPreferences.Editor edit() {
		return new EditorImpl();
	}

	@Override
	public Map<String, ?> getAll() {
		synchronized (this) {
			// Returns a shallow copy, so later commits don't change the returned map.
			return new HashMap<String, Object>(iValues);
		}
	}

	@Override
	public boolean getBoolean(final String aKey, final boolean aDefValue) {
		synchronized (this) {
			// A value of another type under the key makes the cast throw ClassCastException. An
			// absent key returns the default.
			final Boolean value = (Boolean)iValues.get(aKey);
			
			boolean returnValue;
			if (value != null) {
				returnValue = value;
			} else {
				returnValue = aDefValue;
			}
			
			return returnValue;
		}
	}

	@Override
	public float getFloat(final String aKey, final float aDefValue) {
		synchronized (this) {
			final Float value = (Float)iValues.get(aKey);
			float returnValue;
			if (value != null) {
				returnValue = value;
			} else {
				returnValue = aDefValue;
			}
			return returnValue;
		}
	}

	@Override
	public int getInt(final String aKey, final int aDefValue) {
		synchronized (this) {
			final Integer value = (Integer)iValues.get(aKey);
			int returnValue;
			if (value != null) {
				returnValue = value;
			} else {
				returnValue = aDefValue;
			}
			return returnValue;
		}
	}

	@Override
	public long getLong(final String aKey, final long aDefValue) {
		synchronized (this) {
			final Long value = (Long)iValues.get(aKey);
			long returnValue;
			if (value != null) {
				returnValue = value;
			} else {
				returnValue = aDefValue;
			}
			return returnValue;
		}
	}

	@Override
	public String getString(final String aKey, final String aDefValue) {
		synchronized (this) {
			String value = (String)iValues.get(aKey);
			String returnValue;
			
			if (value != null) {
				returnValue = value;
			} else {
				returnValue = aDefValue;
			}
			return returnValue;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Set<String> getStringSet(final String aKey, final Set<String> aDefValues) {
		synchronized (this) {
			final Set<String> value = (Set<String>)iValues.get(aKey);
			Set<String> returnValue;
			if (value != null) {
				// Returns the stored set itself, not a copy.
				returnValue = value;
			} else {
				returnValue = aDefValues;
			}
			return returnValue;
		}
	}

	@Override
	public void registerOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener aListener) {
		synchronized (this) {
			iListeners.put(aListener, iContent);
		}
	}

	@Override
	public void unregisterOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener aListener) {
		synchronized (this) {
			iListeners.remove(aListener);
		}
	}

}
