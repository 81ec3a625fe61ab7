/*
 * Callbacks a request uses to report connection failure, non-200 status, or success.
 */
package com.ralbetix.registration.lib.server;

public interface RequesterListener {

    public void onConnectionError();
    public void onHttpError(int aStatusCode);

    public void onSuccessRequest(String aResponseContent);
}
