package com.ralbetix.registration.lib;

/**
 * UI logic settings
 */
final class UiSettings extends StorageItem {

    /**
     * Changing this value makes instances serialized with the old value fail to deserialize.
     */
    private static final long serialVersionUID = 4790406088400470924L;

    /**
     * The keys are static and not part of the serialized state; only the map entries they name are
     * stored.
     */
    private static final transient String REQUEST_INITIATED = "request_initiated";
    private static final transient String SINGLE_SHOT_LOCKED = "single_shot_locked";

    /**
     * Tells whether registration request was initiated but UI updating hasn't performed yet
     * @return
     */
    public boolean isRequestInitiated() {
        return getBoolean(REQUEST_INITIATED, false);
    }

    public void setRequestInitiated(boolean aValue) {
        putBoolean(REQUEST_INITIATED, aValue);
    }

    // ---------------------------------------------------------
    public boolean isSingleShotLocked() {
        return getBoolean(SINGLE_SHOT_LOCKED, false);
    }

    /**
     *
     * @param aValue true to prevent from UI updating
     */
    public void setSingleShotLocked(boolean aValue) {
        putBoolean(SINGLE_SHOT_LOCKED, aValue);
    }

    //---------------------------------------------------------------------------------
    public UiSettings() {
        // Both flags are written explicitly, so both keys are present in the map from
        // construction.
        setRequestInitiated(false);
        setSingleShotLocked(false);
    }
}
