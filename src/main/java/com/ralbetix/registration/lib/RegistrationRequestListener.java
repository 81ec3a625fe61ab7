/*
 * Callback contract between RegistrationEngine and its caller. For a request that finishes, the
 * engine calls one of the two methods: onRequestCompleted with Success only, or onRequestError
 * with ServerUnavailable only. A cancelled request triggers neither from the cancel call.
 */
package com.ralbetix.registration.lib;

public interface RegistrationRequestListener {
    public enum RequestStatus {
        /**
         * Means a request was transmitted to server correctly and the response
         * from it was received and parsed correctly
         */
        Success,
        /**
         * Means the request failed: the server could not be reached, answered
         * with an HTTP error, or its response could not be processed
         * */
        ServerUnavailable
    }

    /**
     * Called when server has responded with successful results
     * 
     * @param aRequestStatus
     *            reason of method call -
     *            {@link RequestStatus}.Success
     * @param aRegistrationStatus
     *            new registration from server
     * */
    void onRequestCompleted(RequestStatus aRequestStatus, RegistrationStatus aRegistrationStatus);

    /**
     * Called when the request to the server failed
     * 
     * @param aRequestStatus
     *            reason of method call -
     *            {@link RequestStatus}.ServerUnavailable
     * */
    void onRequestError(RequestStatus aRequestStatus);
}
