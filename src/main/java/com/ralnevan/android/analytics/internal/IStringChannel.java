package com.ralnevan.android.analytics.internal;

import com.ralnevan.ww.android.network.AsyncHttpResponseHandler;

/**
 * Used to send strings to NG Pipes.
 */
public interface IStringChannel extends IAsyncClosable {

    /**
     * Sends the given string to NG Pipes
     * 
     * @param s is the JSON string to send to NG Pipes.
     */
    void send(final String s, AsyncHttpResponseHandler responseHandler) throws Exception;
}
