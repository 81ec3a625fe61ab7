package com.ralbetix.registration.lib;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Base class for items serialization
 */
abstract class StorageItem implements Serializable {

    /**
     * Values are kept boxed under string keys. A getter returns a value only when its stored type
     * matches exactly, so reading a key with the wrong getter gives the default.
     */
    private Hashtable<String, Object> iValues;

    protected StorageItem() {
        iValues = new Hashtable<String, Object>();
    }

    /**
     * Puts integer value
     * @param aKey
     * @param aValue
     */
    protected void putLong(String aKey, int aValue) {
        // This overload stores an Integer, not a Long, so getLong on this key returns the default;
        // getInt reads it back.
        putValue(aKey, aValue);
    }

    /**
     * Puts long value
     * @param aKey
     * @param aValue
     */
    protected void putLong(String aKey, long aValue) {
        putValue(aKey, aValue);
    }

    /**
     * Puts boolean value
     * @param aKey
     * @param aValue
     */
    protected void putBoolean(String aKey, boolean aValue) {
        putValue(aKey, aValue);
    }

    /**
     * Puts string value
     * @param aKey
     * @param aValue
     */
    protected void putString(String aKey, String aValue) {
        // A null string is stored as "", so getString never yields null for a key written here.
        putValue(aKey, (aValue == null) ? "" : aValue);
    }

    /**
     * Puts any serializable value
     * @param aKey
     * @param aValue
     */
    protected void putValue(String aKey, Object aValue) {
        // Hashtable rejects null keys and values with NullPointerException; putString avoids the
        // null value case.
        iValues.put(aKey, aValue);
    }

    //------------------------------------------------------------------------
    /**
     * Gets string value
     * @param aKey
     * @param aDefault Value returned in case when value isn't found
     * @return
     */
    protected String getString(String aKey, String aDefault) {
        String result = aDefault;
        Object obj = getValue(aKey);
        if ((obj != null) && (obj instanceof String)) {
            result = (String)obj;
        }
        return result;
    }

    /**
     * Gets boolean value
     * @param aKey
     * @param aDefault
     * @return
     */
    protected boolean getBoolean(String aKey, boolean aDefault) {
        boolean result = aDefault;
        Object obj = getValue(aKey);
        if ((obj != null) && (obj instanceof Boolean)) {
            result = (Boolean)obj;
        }
        return result;
    }

    /**
     * Gets long value
     * @param aKey
     * @param aDefault
     * @return
     */
    protected long getLong(String aKey, long aDefault) {
        long result = aDefault;
        Object obj = getValue(aKey);
        // There is no widening: an Integer stored under this key fails the Long check and the
        // default is returned.
        if ((obj != null) && (obj instanceof Long)) {
            result = (Long)obj;
        }
        return result;
    }

    /**
     * Gets integer value
     * @param aKey
     * @param aDefault
     * @return
     */
    protected int getInt(String aKey, int aDefault) {
        int result = aDefault;
        Object obj = getValue(aKey);
        if ((obj != null) && (obj instanceof Integer)) {
            result = (Integer)obj;
        }
        return result;
    }

    /**
     * Gets any serializable value
     * @param aKey
     * @return Returns null when value isn't found
     */
    protected Object getValue(String aKey) {
        return iValues.get(aKey);
    }
}
