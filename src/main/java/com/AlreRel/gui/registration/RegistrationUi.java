/*
 * Drives the registration prompts an activity shows around a RegistrationEngine. At start it
 * either lets the app continue at once or, in a background task, chooses between a registration
 * confirmation and a status note. Accepting the confirmation, or calling requestRegistration,
 * starts a server request and shows a cancelable wait note. This object is itself the request
 * listener, so the engine's completion or error callback dismisses the note and shows a result
 * dialog. The Observer passed in is kept in iObserver, told at most one outcome, then cleared. All
 * dialogs are built against the weakly held activity and posted to its UI thread.
 */
package com.AlreRel.gui.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.PriroRa.R;
import com.ralbetix.registration.lib.RegistrationEngine;
import com.ralbetix.registration.lib.RegistrationRequestListener;
import com.ralbetix.registration.lib.RegistrationStatus;

import java.lang.ref.WeakReference;

/**
 * Implements the UI interaction between the library classes and the application
 * 
 */
public final class RegistrationUi implements RegistrationRequestListener {
    /**
     * Interface for notifying library user who is the owner of this instance of
     * library 'RegistrationUi' that:
     * <li>the application can start (i.e continue working with it)</li>
     * <li>the application has limited functionality while the user is
     * interacting with library prompts and the application must pause its work</li>
     * */
    public interface Observer {
        /**
         * Called when the application can continue working. Typically occurs
         * after successful application start in case the application is already
         * registered or after a server request in case the application was not
         * registered and the user submitted a request for registration
         */
        void onContinueWorking();

        /**
         * Called when the application has limited functionality while the user
         * is interacting with library prompts. Typically occurs when the user
         * declines the registration request or cancels the wait note
         * */
        void onExitRequired();
    }

    /**
     * Held weakly so this helper does not keep a finished activity alive. showDialog skips the
     * dialog when the activity is gone, but the other methods call get() directly, so they need a
     * live activity.
     */
    private WeakReference<Activity> iActivity;
    /**
     * Non-null only while a wait note is up; showWaitNote checks it so a second call does not
     * stack another note.
     */
    private ProgressDialog iWaitNote;
    /**
     * Observer waiting for the outcome of the current start or request flow; every path that
     * notifies it sets it back to null, so it hears only one outcome.
     */
    private Observer iObserver;
    private RegistrationEngine iRegEngine;

    /**
     * Rejects a null activity at once; the engine is stored as given, without a check.
     */
    public RegistrationUi(Activity aActivity, RegistrationEngine aRegEngine) {
        if (aActivity == null) {
            throw new NullPointerException("Acitivity is null");
        }
        iActivity = new WeakReference<Activity>(aActivity);
        iRegEngine = aRegEngine;
    }

    /**
     * Starts application start sequence
     * 
     * @param aObserver
     *            an interface to retrieve application start status
     * */
    public void handleApplicationStart(Observer aObserver) {
        // Already registered: no prompt is shown and the observer is not stored.
        if (iRegEngine.getRegistrationStatus().isRegistered()) {
            aObserver.onContinueWorking();
        } else {
            // Stored before the task starts because the task and the dialog listeners read it
            // later.
            iObserver = aObserver;
            // The decision runs in doInBackground; any dialog it shows is posted back to the UI
            // thread by showDialog.
            new ApplicationStartTask().execute();
        }
    }

    /**
     * Forces to request server for registration immediately
     * 
     * @param aObserver
     *            an interface to report the user submitted a request for
     *            unlocking the full version and the user finished its
     *            interaction with library prompts
     * */
    public void requestRegistration(Observer aObserver) {
        // When already registered this does nothing and never notifies the observer.
        if (!iRegEngine.getRegistrationStatus().isRegistered()) {
            iObserver = aObserver;
            // The engine ignores the call while a request is already running, and showWaitNote
            // skips when a note is already up, so repeated calls start one request and show one
            // note.
            iRegEngine.requestRegistration(this);
            showWaitNote();
        }
    }

    /**
     * Called to ask and retrieve registration status from the library
     * 
     * @return current registration status
     * */
    public String getRegistrationStatus() {
        String regStatusStr;
        RegistrationStatus status = iRegEngine.getRegistrationStatus();
        // Registered is checked before trial, so a registered status is always reported as
        // registered, whatever the trial field holds.
        if (status.isRegistered()) {
            regStatusStr = iActivity.get().getString(R.string.label_registered_status);
        } else if (status.isTrial()) {
            // The format argument is the raw expiration value in milliseconds, as returned by
            // getTrialExpiration.
            regStatusStr = iActivity.get().getString(R.string.label_trial_mode_status,
                    status.getTrialExpiration());
        } else {
            regStatusStr = iActivity.get().getString(R.string.label_not_registered_status);
        }
        return regStatusStr;
    }

    /**
     * Force to show an information notification that is it impossible to use
     * some feature of the application due to limited functionality
     * */
    public void showFeatureUnavailableNote() {
        // No listener is given, so pressing OK only closes the note and leaves the observer
        // untouched.
        showNotification(R.string.reg_note_feature_unavailable_msg, null);
    }

    /**
     * Used at start when a request was sent on an earlier run. The checks go access denied, then
     * single-shot, then trial; a registered status shows nothing here.
     */
    private void showRegistrationStatusNote() {
        RegistrationStatus status = iRegEngine.getRegistrationStatus();
        if (status.isAccessDenied()) {
            showNotification(R.string.status_access_denied_msg, null);
        } else if (status.isSingleShot()) {
            showNotification(R.string.status_single_shot_msg, null);
        } else if (status.isTrial()) {
            CharSequence msg = iActivity.get().getString(R.string.status_trial_mode_msg,
                    status.getTrialExpiration());
            showNotification(msg, null);
        }
    }

    /**
     * Shows an information prompt with library title, application custom
     * message and OK button. The notification dialog title is taken from the
     * application string resources
     * 
     * @param aMsgId
     *            resource id of the application custom message
     * @param aOkListener
     *            an listener to be notified about OK button click event
     * */
    public void showNotification(int aMsgId, DialogInterface.OnClickListener aOkListener) {
        // Not cancelable, so the OK button is the only way to close it, and the only path on which
        // the listener fires.
        AlertDialog.Builder dialog = new AlertDialog.Builder(iActivity.get());
        dialog.setMessage(aMsgId);
        dialog.setCancelable(false);
        dialog.setNeutralButton(R.string.dialogOk, aOkListener);
        showDialog(dialog);
    }

    /**
     * Shows an information prompt with library title, application custom
     * message and OK button. The notification dialog title is taken from the
     * application string resources
     * 
     * @param aMsg
     *            application custom message
     * @param aOkListener
     *            an listener to be notified about OK button click event
     * */
    public void showNotification(CharSequence aMsg, DialogInterface.OnClickListener aOkListener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(iActivity.get());
        dialog.setMessage(aMsg);
        dialog.setCancelable(false);
        dialog.setNeutralButton(R.string.dialogOk, aOkListener);
        showDialog(dialog);
    }

    /**
     * Callers pass the same listener for both buttons; it tells them apart by the button id.
     */
    private void showConfirmation(int aMsg, DialogInterface.OnClickListener aYesListener,
            DialogInterface.OnClickListener aNoListener) {
        AlertDialog.Builder confirmMsg = new AlertDialog.Builder(iActivity.get());
        confirmMsg.setMessage(aMsg);
        confirmMsg.setCancelable(false);
        confirmMsg.setPositiveButton(R.string.dialogYes, aYesListener);
        confirmMsg.setNegativeButton(R.string.dialogNo, aNoListener);
        showDialog(confirmMsg);
    }

    /**
     * Every dialog gets its title here. show() is posted with runOnUiThread because
     * ApplicationStartTask reaches this from a background thread; if the activity is gone, the
     * dialog is dropped.
     */
    private void showDialog(final AlertDialog.Builder aDialog) {
        aDialog.setTitle(R.string.reg_note_title);
        Activity activity = iActivity.get();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    aDialog.show();
                }
            });
        }
    }

    /**
     * The wait note is dismissed first. Because isAccessDenied is true exactly when registered,
     * trial and single-shot are all false, one branch always runs. Every branch ends in a note
     * whose OK hands control back through onContinueWorking.
     */
    @Override
    public void onRequestCompleted(RequestStatus aRequestStatus,
            RegistrationStatus aRegistrationStatus) {
        dismissWaitNote();

        if (aRegistrationStatus.isAccessDenied()) {
            showRequestStatusNote(R.string.reg_request_access_denied_note_msg);
        } else if (aRegistrationStatus.isTrial()) {
            showTrialModeNotification();
        } else if (aRegistrationStatus.isRegistered()) {
            showRequestStatusNote(R.string.reg_request_success_reg_note_msg);
        } else if (aRegistrationStatus.isSingleShot()) {
            showRequestStatusNote(R.string.reg_request_single_shot_note_msg);
        }
    }

    @Override
    public void onRequestError(RequestStatus aRequestStatus) {
        dismissWaitNote();
        // The engine's current status is read here, since the error callback carries none. A
        // single-shot status gets its own message; either way OK continues working.
        RegistrationStatus status = iRegEngine.getRegistrationStatus();
        if (status.isSingleShot()) {
            showRequestStatusNote(R.string.reg_request_error_but_single_shot_note_msg);
        } else {
            showRequestStatusNote(R.string.reg_request_error_note_msg);
        }
    }

    /**
     * Every request-result note goes through here, so its OK button always resumes the observer.
     */
    private void showRequestStatusNote(int aMsgId) {
        showNotification(aMsgId, new ContinueWorkingClickListener());
    }

    private void dismissWaitNote() {
        if (iWaitNote != null) {
            iWaitNote.dismiss();
            // Cleared so the next showWaitNote builds a fresh note.
            iWaitNote = null;
        }
    }

    private void showWaitNote() {
        if (iWaitNote == null) {
            Resources resources = iActivity.get().getResources();
            // Indeterminate and cancelable, the two true arguments. Cancelling the note stops the
            // engine's request and tells the observer to exit.
            iWaitNote = ProgressDialog.show(iActivity.get(),
                    resources.getString(R.string.reg_note_title),
                    resources.getString(R.string.reg_request_wait_msg), true, true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            iRegEngine.cancelRequest();
                            if (iObserver != null) {
                                iObserver.onExitRequired();
                                iObserver = null;
                            }
                        }
                    });
        }
    }

    /**
     * On first launch, or when no request was ever initiated, the user gets the confirmation.
     * Otherwise the stored status is shown and the app continues at once. The initiated flag is
     * set only when a request starts, so a user who declined is asked again on every start.
     */
    private class ApplicationStartTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... aParams) {
            if (iRegEngine.isFirstLaunch()) {
                showRegistrationConfirmation();
            } else {
                boolean sentTried = iRegEngine.isRequestInitiated();
                if (sentTried) {
                    showRegistrationStatusNote();
                    if (iObserver != null) {
                        // Called on the task's background thread, without waiting for the status
                        // note to be dismissed.
                        iObserver.onContinueWorking();
                        iObserver = null;
                    }
                } else {
                    showRegistrationConfirmation();
                }
            }
            return null;
        }
    }

    /**
     * Yes starts a request and shows the wait note; No tells the observer to exit. Any other
     * button id is ignored.
     */
    private class ConfirmationDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface aDialog, int aId) {
            aDialog.dismiss();
            switch (aId) {
            case DialogInterface.BUTTON_POSITIVE:
                // The engine is called directly, with no registered check. This is only reached
                // from the start task, which handleApplicationStart runs only when not registered.
                iRegEngine.requestRegistration(RegistrationUi.this);
                showWaitNote();
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                if (iObserver != null) {
                    iObserver.onExitRequired();
                    iObserver = null;
                }
                break;

            default:
                break;
            }
        }
    }

    private void showRegistrationConfirmation() {
        ConfirmationDialogListener listener = new ConfirmationDialogListener();
        // One listener serves both buttons; it switches on the button id.
        showConfirmation(R.string.reg_request_confirmation_msg, listener, listener);
    }

    /**
     * Called to show notification about access denied, i.e application has
     * very limited functionality. The application can continue work or close.
     * This method does't submit a request to the server
     * */
    public void showAccessDeniedNotification() {
        // OK resumes the observer only if one is stored; otherwise the note just closes.
        showNotification(R.string.reg_request_access_denied_note_msg,
                new ContinueWorkingClickListener());
    }

    private void showTrialModeNotification() {
        // The engine passes its own status object to onRequestCompleted, so this reads the same
        // expiration value as the callback argument.
        RegistrationStatus status = iRegEngine.getRegistrationStatus();
        CharSequence msg = iActivity.get().getString(R.string.reg_request_trial_mode_note_msg,
                status.getTrialExpiration());
        showNotification(msg, new ContinueWorkingClickListener());
    }

    /**
     * Notifies the stored observer once, then clears it, so a later dialog cannot report a second
     * outcome.
     */
    private class ContinueWorkingClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (iObserver != null) {
                iObserver.onContinueWorking();
                iObserver = null;
            }
        }
    }
}
