package com.ralbetix.registration.lib.server;

import java.lang.ref.WeakReference;

/**
 * Class for starting asynchronous HTTP requests using POST.
 * The latest request may be cancelled by calling {@linkplain #cancel()}. Requests are performed using
 * server url passed in constructor.
 */
public class Requester {

    /**
     * Held weakly so the Requester doesn't keep a task and its listener alive. Once the task has
     * been collected, cancel() has nothing to act on.
     */
    private WeakReference<RequestTask> iPendingRequest;

    private String iServerUrl;

    /**
     *
     * @param aUrl server url for performing all HTTP requests using POST
     */
    public Requester(String aUrl) {
        // A null URL throws NullPointerException here.
        this.iServerUrl = new String(aUrl);
    }

    /**
     * Start new HTTP POST request using an AsyncTask. The new request becomes the pending one
     * that {@linkplain #cancel()} refers to.
     *
     * @param aListener HTTP responses listener. May be {@code null}.
     * @param aDataHandler HTTP entity and headers provider
     */
    public synchronized void makeRequest(RequesterListener aListener, ServerDataHandler aDataHandler) {
        RequestTask requestTask = new RequestTask(aListener, aDataHandler);

        // Replaces any earlier pending task without cancelling it. That earlier task can then no
        // longer be cancelled through this object.
        iPendingRequest = new WeakReference<RequestTask>(requestTask);

        // AsyncTask requires execute to be called on the UI thread.
        requestTask.execute(iServerUrl);
    }

    /**
     * Cancels current pending HTTP request if exists. The running task isn't interrupted, {@code false}
     * is passed to AsyncTask#cancel(boolean). Current request should be discarded.
     */
    public synchronized void cancel() {
        if(iPendingRequest != null) {
            RequestTask task = iPendingRequest.get();

            if(task != null) {
                task.cancel(false);

                iPendingRequest = null;
            }
        }
    }

}
