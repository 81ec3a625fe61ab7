/*
 * Persists UI settings and the registration status as two named store files through
 * FileStoreUtils. Every public method locks on one static object, so all Storage instances in the
 * process take turns on file access. Loading data that is absent writes the defaults back, so
 * later loads find a file.
 */
package com.ralbetix.registration.lib;

import android.content.Context;

import com.ralbetix.utils.FileStoreUtils;

import java.lang.ref.WeakReference;

public class Storage {

    private static final String REG_STATUS_STORE = "com.me.regstatus.dat";
    private static final String UI_SETTINGS_STORE = "com.me.reg.common.dat";
    /**
     * Static, so the lock is shared by every Storage instance, not held per object.
     */
    private static Object iSyncObject = new Object();

    private WeakReference<Context> iContext;

    public Storage(Context aAppContext) {
        iContext = new WeakReference<Context>(aAppContext);
    }

    public UiSettings loadSettings() {
        synchronized (iSyncObject) {
            UiSettings settings;
            StorageItem item = loadItem(UI_SETTINGS_STORE);
            // With no file, fresh settings are created and stored at once; a stored item of
            // another type fails the cast.
            if (item == null) {
                settings = new UiSettings();
                storeSettings(settings);
            } else {
                settings = (UiSettings) item;
            }
            return settings;
        }
    }

    public void storeSettings(UiSettings aSettings) {
        synchronized (iSyncObject) {
            storeItem(aSettings, UI_SETTINGS_STORE);
        }
    }

    /**
     * Loads the stored registration into aStatus. If nothing is stored yet,
     * aStatus is reset to defaults and those defaults are stored.
     * 
     * @param aStatus
     *            Registration to load
     * @return true if no registration was stored before, false otherwise
     * @throws NullPointerException
     *             if specified aStatus is null
     * @throws IllegalArgumentException
     *             if the stored item is not a registration status item
     */
    public boolean loadRegistration(RegistrationStatus aStatus) {
        synchronized (iSyncObject) {
            StorageItem item = loadItem(REG_STATUS_STORE);
            // load(null) resets the status to defaults before those defaults are stored below.
            aStatus.load(item);
            boolean isNew = item == null;
            if (isNew) {
                // storeRegistration locks the same object again; Java monitors are reentrant, so
                // this does not block.
                storeRegistration(aStatus);
            }
            return isNew;
        }
    }

    public void storeRegistration(RegistrationStatus aStatus) {
        synchronized (iSyncObject) {
            storeItem(aStatus.store(), REG_STATUS_STORE);
        }
    }

    private StorageItem loadItem(String aName) {
        StorageItem result = null;
        // A missing store yields null; a stored object that is not a StorageItem fails the cast.
        Object storage = FileStoreUtils.readStore(iContext.get(), aName);
        if (storage != null) {
            result = (StorageItem) storage;
        }
        return result;
    }

    private void storeItem(StorageItem aItem, String aName) {
        FileStoreUtils.writeStore(aItem, iContext.get(), aName);
    }
}
