/*
 * Central registration state for the app. The constructor wires a credentials manager, storage, a
 * protocol manager and one shared RegistrationStatus. It loads the stored status and records
 * whether none existed (first launch). requestRegistration marks a request as initiated in stored
 * settings and sends a prepared request through a Requester. The inner listener then clears the
 * requester, lets the protocol manager update the shared status from the response, persists it and
 * reports to the caller. iRequestSyncObject lets at most one request be in flight.
 */
package com.ralbetix.registration.lib;

import android.content.Context;
import android.webkit.URLUtil;

import com.ralbetix.registration.lib.proto.ProtocolManager;
import com.ralbetix.registration.lib.server.Requester;
import com.ralbetix.registration.lib.server.RequesterListener;

import java.lang.ref.WeakReference;

/**
 * Provides registration management functionality
 * 
 */
public final class RegistrationEngine {

    private static final String SERVER_URL = "http://regserver.example/scripts/register.php5";

    /**
     * Lock that makes the check-and-start in requestRegistration and the check-and-cancel in
     * cancelRequest atomic with respect to each other.
     */
    private Object iRequestSyncObject = new Object();
    private String iServerUrl;
    /**
     * A null reference, or one whose target has been cleared, means no request is in progress,
     * both for starting a new one and for cancelling.
     */
    private WeakReference<Requester> iRequester;
    private CredentialsManager iCredentialsMan;
    private Storage iStorageManager;
    private ProtocolManager iProtocolManager;
    /**
     * The single status object the UI reads; successful responses update it in place.
     */
    private RegistrationStatus iRegistrationStatus;
    private WeakReference<Context> iContext;
    /**
     * Set once in the constructor. It stays true for the engine's lifetime even though defaults
     * are written to storage right away.
     */
    private boolean iFirstLaunch;

    /**
     * @throws NullPointerException
     *             if aContext is null
     */
    public RegistrationEngine(Context aContext) {
        if (aContext == null) {
            throw new NullPointerException("Context is null");
        }
        setupServerUrl(SERVER_URL);
        // The application context is kept, so the engine never holds the caller's activity.
        iContext = new WeakReference<Context>(aContext.getApplicationContext());
        iCredentialsMan = new CredentialsManager(iContext.get());
        iStorageManager = new Storage(iContext.get());
        iProtocolManager = new ProtocolManager(iCredentialsMan);
        iRegistrationStatus = new RegistrationStatus(iCredentialsMan);
        // The status is built first so loadRegistration can fill it. The return value is true only
        // when nothing was stored yet.
        iFirstLaunch = iStorageManager.loadRegistration(iRegistrationStatus);
    }

    /**
     * Library initialization requires to call this method to set current
     * version of application and current version name
     * 
     * @param aAppName
     *            the name of application from Android Market, must not be
     *            null or empty
     * @param aAppVersion
     *            the version of application to define as fully-registered,
     *            must not be null or empty
     * @throws IllegalArgumentException
     *             if the name or version is null or empty
     * */
    public void setCredentials(String aAppName, String aAppVersion) {
        iCredentialsMan.setAppCredentials(aAppName, aAppVersion);
    }

    /**
     * Retrieves is it an application first launch i.e shouldn't it have full
     * functionality or not
     * 
     * @return true if the application runs for the first time, or false
     *         otherwise
     * */
    public boolean isFirstLaunch() {
        return iFirstLaunch;
    }

    /**
     * Retrieves was there a request for registration previously
     * 
     * @return is the user accepted following request for registration or not
     * */
    public boolean isRequestInitiated() {
        return iStorageManager.loadSettings().isRequestInitiated();
    }
    
    public boolean isSingleShotLocked() {
        return iStorageManager.loadSettings().isSingleShotLocked();
    }
    
    public void lockSingleShot() {
        // Loads the whole settings object, sets the flag and writes the whole object back.
        UiSettings settings = iStorageManager.loadSettings();
        settings.setSingleShotLocked(true);
        iStorageManager.storeSettings(settings);
    }

    private void setupServerUrl(String aUrl) {
        if (!URLUtil.isNetworkUrl(aUrl)) {
            throw new IllegalArgumentException("Only HTTP or HTTPS URL is supported");
        }
        iServerUrl = aUrl;
    }

    /**
     * Returns current application registration status
     * 
     * @return an instance of registration status
     */
    public RegistrationStatus getRegistrationStatus() {
        return iRegistrationStatus;
    }

    /**
     * Used to programmatically explicitly set registration status. The status
     * is persisted immediately
     * 
     * @throws NullPointerException
     *             if aStatus is null
     * */
    public void updateRegistrationStatus(RegistrationStatus aStatus) {
        if (aStatus == null) {
            throw new NullPointerException("Registration status is null");
        }
        // Replaces the shared object, so a caller that kept the old reference no longer sees
        // changes. RegistrationUi calls getRegistrationStatus each time, so it sees the new one.
        iRegistrationStatus = aStatus;
        iStorageManager.storeRegistration(iRegistrationStatus);
    }

    /**
     * Updates an application current registration status from previously stored
     * in the library persistence storage
     * */
    public void updateRegistrationStatus() {
        // Reloads into the existing object; the first-launch result of loadRegistration is ignored
        // here.
        iStorageManager.loadRegistration(iRegistrationStatus);
    }

    /**
     * Requests the server to check if user has active registration. Does
     * nothing if a request is already in progress
     * 
     * @param aListener
     *            server request status notifier
     * */
    public void requestRegistration(RegistrationRequestListener aListener) {
        synchronized (iRequestSyncObject) {
            // While a request is running, the call is skipped and this listener is never notified;
            // only the first caller hears the result.
            if (iRequester == null || iRequester.get() == null) {
                // The flag is stored before sending, so a request that later fails or is cancelled
                // still counts as initiated on the next start.
                updateRequestInitiated();
                Requester requester = new Requester(iServerUrl);
                iRequester = new WeakReference<Requester>(requester);
                requester.makeRequest(new RequesterListenerImpl(aListener),
                        iProtocolManager.prepareRegistrationRequest());
            }
        }
    }

    private void updateRequestInitiated() {
        UiSettings settings = iStorageManager.loadSettings();
        settings.setRequestInitiated(true);
        iStorageManager.storeSettings(settings);
    }

    private void finishRequest() {
        // Clearing the reference lets the next requestRegistration start a new request.
        iRequester = null;
    }

    /**
     * Stops request currently in progress (if any).
     * */
    public void cancelRequest() {
        synchronized (iRequestSyncObject) {
            if (iRequester != null && iRequester.get() != null) {
                // The requester is cancelled and forgotten; no listener callback is made from
                // here.
                iRequester.get().cancel();
                finishRequest();
            }
        }
    }

    private class RequesterListenerImpl implements RequesterListener {
        /**
         * Held weakly so the engine does not keep its caller alive; if the listener is gone,
         * results are dropped.
         */
        WeakReference<RegistrationRequestListener> iListener;

        public RequesterListenerImpl(RegistrationRequestListener aListener) {
            iListener = new WeakReference<RegistrationRequestListener>(aListener);
        }

        @Override
        public void onConnectionError() {
            finishRequest();
            notifyError(RegistrationRequestListener.RequestStatus.ServerUnavailable);
        }

        @Override
        public void onHttpError(int aHttpStatus) {
            finishRequest();
            // The HTTP status code is not passed on; connection errors and HTTP errors both reach
            // the caller as ServerUnavailable.
            notifyError(RegistrationRequestListener.RequestStatus.ServerUnavailable);
        }

        @Override
        public void onSuccessRequest(String aResponse) {
            // Cleared before the listener runs, so a callback can start a new request right away.
            finishRequest();
            // No content (null) is an answer that could not be read, reported as an error
            boolean succeeded = aResponse != null && iProtocolManager.updateRegistrationStatus(aResponse,
                    iRegistrationStatus);
            if (succeeded) {
                // Persisted only when the protocol manager accepted the response; the listener
                // gets the engine's own status object.
                iStorageManager.storeRegistration(iRegistrationStatus);
                notifySuccess(iRegistrationStatus);
            } else {
                notifyError(RegistrationRequestListener.RequestStatus.ServerUnavailable);
            }
        }

        private void notifyError(RegistrationRequestListener.RequestStatus aRequestStatus) {
            RegistrationRequestListener listener = iListener.get();
            if (listener != null) {
                listener.onRequestError(aRequestStatus);
            }
        }

        private void notifySuccess(RegistrationStatus aStatus) {
            RegistrationRequestListener listener = iListener.get();
            if (listener != null) {
                listener.onRequestCompleted(RegistrationRequestListener.RequestStatus.Success, aStatus);
            }
        }
    }
}
