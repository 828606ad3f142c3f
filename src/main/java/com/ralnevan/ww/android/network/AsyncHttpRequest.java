/*
 * Runs one prepared Apache request as a Runnable and reports its lifecycle to an optional response
 * handler: a start message, then either the response or a failure, then a finish message. Failed
 * attempts are retried for as long as the client's retry handler allows. When retries run out, a
 * ConnectException is raised, and run turns it into a failure message. Anything else thrown is
 * logged and rethrown unchecked.
 */
package com.ralnevan.ww.android.network;

import com.ralnevan.global.android.util.MLog;

import java.io.IOException;
import java.net.ConnectException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * Wrapper for the request to run in a separate thread
 */
public class AsyncHttpRequest implements Runnable {
	private static final String TAG = "AsyncHttpRequest";
	private final AbstractHttpClient client;
    private final HttpContext context;
    private final HttpUriRequest URIRequest;
    private final AsyncHttpResponseHandler responseHandler;
    private final HttpRequest request;
    /**
     * Count of failed attempts, pre-incremented before each retry check so the first failure
     * reports 1; it is never reset, so running the same instance again continues from the old
     * count.
     */
    private int executionCount;
    private final boolean logNetworkData = false;

    public AsyncHttpRequest(AbstractHttpClient client, HttpContext context, HttpUriRequest URIRequest,
                      AsyncHttpResponseHandler responseHandler, HttpRequest request) {
        this.client = client;
        this.context = context;
        this.URIRequest = URIRequest;
        this.responseHandler = responseHandler;
        this.request = request;

    }

    public void run() {
        try {
            try {
                if(responseHandler != null) {
                    responseHandler.sendStartMessage();
                }

                makeRequestWithRetries();

            } catch (IOException e) {
                if(responseHandler != null) {
                    // The body is null here, and the original request is passed so the
                    // three-argument onFailure can see what failed.
                    responseHandler.sendFailureMessage(e, (String)null, request);
                }
            } finally {
                // Runs after success, failure or an unchecked exception, so the finish message is
                // sent in each case before the outer catch runs.
                if(responseHandler != null){
                    responseHandler.sendFinishMessage();
                }
            }
        }
        catch (Throwable t) {
            MLog.e(TAG, "Uncaught exception in AsyncHttpRequest", t);
            throw new RuntimeException(t);
        }
    }

    private void makeRequest() throws IOException {
        // This is unchecked, so the state is not retried and skips the failure message; the
        // finally block still sends finish before the outer catch rethrows.
        if(URIRequest == null || this.context == null) {
        	throw new RuntimeException("Unhandled state while making request in AsyncHttpRequest");
        }

        MLog.n(TAG,"Sending " +(URIRequest.getURI() == null ? "null" : URIRequest.getURI().toString()));
        HttpResponse response = client.execute(URIRequest, this.context);
        if( this.responseHandler != null ) {
            this.responseHandler.sendResponseMessage(response);
        }
    }

    private void makeRequestWithRetries() throws ConnectException {
    	 HttpRequestRetryHandler retryHandler = client.getHttpRequestRetryHandler();
         boolean retry = true;
         IOException cause = null;
         while (retry) {
             try {
                 makeRequest();
                 return;
             } catch (IOException ex) {
                 cause = ex;
                 // For example, a retry handler that allows counts up to 3 yields four attempts:
                 // failures 1, 2 and 3 retry, and failure 4 ends the loop.
                 retry = retryHandler.retryRequest(cause, ++executionCount, context);
             }
             catch (NullPointerException ex)
             {
             	/*
             	 * An NPE from the HTTP client is treated like an IOException so that
             	 * retryRequest is still consulted; otherwise the loop could never end.
             	 */
             	
             	cause = new IOException("NPE in HttpClient" + ex.getMessage());
                 //this is important to keep the number of retries correct
                 retry = retryHandler.retryRequest(cause, ++executionCount, context);
             }
         }

        // The caller sees a ConnectException whatever the last error was; that error is kept as
        // its cause.
        ConnectException ex = new ConnectException();
        ex.initCause(cause);
        throw ex;
    }
}
