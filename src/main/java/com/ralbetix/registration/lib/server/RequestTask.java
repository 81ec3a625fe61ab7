package com.ralbetix.registration.lib.server;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Http request encapsulated into single-task. This class uses {@linkplain ServerDataHandler} to
 * set up request's content {@linkplain HttpEntity} and {@linkplain Header}. {@linkplain HttpResponse}
 * also passed to data handler for extract content from. Return of task's {@linkplain #doInBackground(String...)} method
 * is the string passed to {@linkplain RequesterListener#onSuccessRequest(String)}.
 */
class RequestTask extends AsyncTask<String, Void, String> {

    /**
     * Set on the background thread once an error callback has run, and read in onPostExecute to
     * suppress onSuccessRequest. AsyncTask makes writes from doInBackground visible in
     * onPostExecute.
     */
    private boolean iResponseHandled = false;

    private RequesterListener iListener;

    private ServerDataHandler iDataHandler;

    /**
     * Created on every run of doInBackground and shut down in closeClient.
     */
    private HttpClient iHttpClient;

    /**
     *
     * @param aListener listener to receive response notifications. May be {@code null}.
     * @param aDataHandler data handler to build HTTP entity,headers and process response
     */
    public RequestTask(RequesterListener aListener, ServerDataHandler aDataHandler)  {
        // Checked here so that a missing handler fails on the caller's thread, not during the
        // background run.
        if(aDataHandler == null) {
            throw new NullPointerException("Data handle can't be null");
        }

        this.iListener = aListener;
        this.iDataHandler = aDataHandler;
    }

    @Override
    protected String doInBackground(String... aParams) {
        // Only the first parameter is used, as the request URL. Requester passes exactly one.
        String requestUrl = aParams[0];
        iHttpClient = new DefaultHttpClient();

        HttpRequestBase httpRequest = prepareRequest(requestUrl);
        HttpResponse httpResponse = null;
        try {
            // On a protocol or I/O failure httpResponse stays null, and handleResponse then
            // reports onConnectionError.
            httpResponse = iHttpClient.execute(httpRequest);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String responseContent = null;

        try {
            // The listener's error callbacks run from here, on the background thread. An exception
            // from extractContent or from a callback is printed and leaves the result null.
            responseContent = handleResponse(httpResponse);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return responseContent;
    }

    /**
     * Releases the connections and drops the listener and handler references so a finished task
     * doesn't keep them alive.
     */
    private void closeClient() {
        iHttpClient.getConnectionManager().shutdown();
        iHttpClient = null;
        iListener = null;
        iDataHandler = null;
    }

    @Override
    protected void onPostExecute(String aResponse) {
        super.onPostExecute(aResponse);

        // A cancelled or already handled request doesn't report success
        if(!isCancelled() && !iResponseHandled) {
            try {
                if(iListener != null) {
                    iListener.onSuccessRequest(aResponse);
                }
            } catch (Exception eOnCallback) {
                // errors thrown by client code are ignored
            }
        }

        // Must come after the callback, because it clears iListener.
        closeClient();
    }

    /**
     * The request is always a POST. A null header collection or a null entity just means none is
     * added.
     */
    private HttpRequestBase prepareRequest(String aUri) {
        HttpPost request = new HttpPost(aUri);

        Collection<Header> newHeaders = iDataHandler.requestHeaders();

        if(newHeaders != null) {
            for(Header header : newHeaders) {
                request.addHeader(header);
            }
        }

        HttpEntity entity = iDataHandler.requestEntity();

        if(entity != null) {
            request.setEntity(entity);
        }

        return request;
    }

    /**
     * Runs on the background thread and produces exactly one outcome: an HTTP error, a connection
     * error or content. Any status other than 200, including other 2xx codes, counts as an HTTP
     * error.
     */
    private String handleResponse(HttpResponse aResponse) {
        String responseContent = null;

        // Response can be null when connection error has occurred
        if(aResponse != null) {
            StatusLine responseStatus = aResponse.getStatusLine();
            int statusCode = responseStatus.getStatusCode();
            if(statusCode != HttpURLConnection.HTTP_OK) {
                iResponseHandled = true;
                if(iListener != null) {
                    iListener.onHttpError(statusCode);
                }
            }
            else {
                // The result may be null, and it is passed to onSuccessRequest unchanged.
                responseContent = iDataHandler.extractContent(aResponse);
            }
        }
        else {
            iResponseHandled = true;
            if(iListener != null) {
                iListener.onConnectionError();
            }
        }

        return responseContent;
    }
}
