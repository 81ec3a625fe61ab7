package com.ralbetix.registration.lib;

import com.ralbetix.registration.lib.secure.SignatureVerifier;

import java.lang.ref.WeakReference;

/**
 * Holds the license state and keeps its three forms mutually exclusive: registered (a signature
 * that verifies), a trial expiration time, and a single-shot flag. Setting one form clears the
 * other two. store and load convert to and from a StatusStorage item. The signature is checked
 * through SignatureVerifier with the weakly held credentials manager, on both set and load.
 */
public class RegistrationStatus {

    /**
     * Values that mean a form is off: no signature, a zero trial time and no single-shot.
     */
    private static final String DISALLOWED_SIGNATURE = null;
    private static final long DISALLOWED_TRIAL = 0;
    private static final boolean DISALLOWED_SINGLE_SHOT = false;

    private boolean iRegistered;
    private long iTrialExpire;
    private boolean iSingleShot;
    private String iSignature;

    private WeakReference<CredentialsManager> iCredentialsManager;

    public RegistrationStatus(CredentialsManager aCredManager) {
        iCredentialsManager = new WeakReference<CredentialsManager>(aCredManager);
        iTrialExpire = DISALLOWED_TRIAL;
        iSingleShot = DISALLOWED_SINGLE_SHOT;
        iRegistered = false;
        iSignature = DISALLOWED_SIGNATURE;
    }

    public boolean isRegistered() {
        return iRegistered;
    }

    public boolean isTrial() {
        // A trial counts only while its expiration, in milliseconds, is later than now; zero or
        // any past time gives false.
        return iTrialExpire > System.currentTimeMillis();
    }

    public boolean isSingleShot() {
        return iSingleShot;
    }

    public boolean isAccessDenied() {
        // Denied only when none of the three forms applies. For example, unregistered with an
        // expired trial and no single-shot gives true.
        return !isRegistered() && !isTrial() && !isSingleShot();
    }

    /**
     * Turning single-shot on clears the signature and the trial. Turning it off leaves them as
     * they are. The nested setters call back only for a positive value, so the chain ends after
     * one step.
     */
    public void setSingleShot(boolean aAllowed) {
        iSingleShot = aAllowed;
        if (aAllowed) {
            setSignature(DISALLOWED_SIGNATURE);
            setTrialExpiration(DISALLOWED_TRIAL);
        }
    }

    public void setSignature(String aSignature) {
        iSignature = aSignature;
        // Registered is recomputed from verification. An unverified signature is kept in the field
        // but leaves the status unregistered and clears nothing.
        iRegistered = verifySignature(aSignature);
        if (iRegistered) {
            setTrialExpiration(DISALLOWED_TRIAL);
            setSingleShot(false);
        }
    }

    public void setTrialExpiration(long aExpire) {
        iTrialExpire = aExpire;
        // Any non-zero value, even a past time, clears the signature and single-shot.
        if (aExpire != DISALLOWED_TRIAL) {
            setSignature(DISALLOWED_SIGNATURE);
            setSingleShot(false);
        }
    }

    public long getTrialExpiration() {
        return iTrialExpire;
    }

    /**
     * Registered is not stored; load recomputes it from the signature.
     */
    public StorageItem store() {
        StatusStorage storage = new StatusStorage();
        storage.setSignature(iSignature);
        storage.setSingleShot(iSingleShot);
        storage.setTrial(iTrialExpire);
        return storage;
    }

    public void load(StorageItem aItem) {
        if (aItem == null) {
            restoreToDefaults();
        } else {
            // A non-null item of another type throws instead of loading.
            if (!(aItem instanceof StatusStorage)) {
                throw new IllegalArgumentException("Invalid storage item");
            }
            StatusStorage storage = (StatusStorage) aItem;
            // Keys missing from the item fall back to the off values.
            iTrialExpire = storage.getTrial(DISALLOWED_TRIAL);
            iSingleShot = storage.getSingleShot(DISALLOWED_SINGLE_SHOT);
            iSignature = storage.getSignature(DISALLOWED_SIGNATURE);
            iRegistered = verifySignature(iSignature);
            // An unverified signature is dropped, so a later store does not persist it.
            if (!iRegistered) {
                iSignature = null;
            }
        }
    }

    private void restoreToDefaults() {
        // With nothing stored, the defaults allow single-shot (the negation of false), unlike the
        // constructor, which starts with it off.
        iSingleShot = !DISALLOWED_SINGLE_SHOT;
        iTrialExpire = DISALLOWED_TRIAL;
        iRegistered = false;
        iSignature = DISALLOWED_SIGNATURE;
    }

    private boolean verifySignature(final String aSignature) {
        // A null or empty signature returns false before any verifier is built, so no credentials
        // are needed for that case.
        if (aSignature == null || aSignature.length() == 0) {
            return false;
        } else {
            SignatureVerifier verifier = new SignatureVerifier(iCredentialsManager.get());
            return verifier.verifySignature(aSignature);
        }
    }

    /**
     * StorageItem subclass with typed getters and setters over three fixed keys; each getter takes
     * the default to use when its key is absent.
     */
    private static class StatusStorage extends StorageItem {

        private static final long serialVersionUID = 1105702641215417474L;

        private static final transient String SIGNATURE_ITEM = "signature_item";
        private static final transient String TRIAL_ITEM = "trial_item";
        private static final transient String SINGLE_SHOT_ITEM = "single_shot_item";

        public boolean getSingleShot(boolean aDefault) {
            return getBoolean(SINGLE_SHOT_ITEM, aDefault);
        }

        public void setSingleShot(boolean aValue) {
            putBoolean(SINGLE_SHOT_ITEM, aValue);
        }

        public String getSignature(String aDefault) {
            return getString(SIGNATURE_ITEM, aDefault);
        }

        public void setSignature(String aValue) {
            putString(SIGNATURE_ITEM, aValue);
        }

        public long getTrial(long aDefault) {
            return getLong(TRIAL_ITEM, aDefault);
        }

        public void setTrial(long aValue) {
            putLong(TRIAL_ITEM, aValue);
        }
    }
}
