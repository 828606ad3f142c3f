/*
 * Two-phase close: startClosing begins shutdown, waitUntilClosed waits up to a timeout.
 */
package com.ralnevan.android.analytics.internal;

public interface IAsyncClosable {
    public void startClosing() throws Exception;
    public boolean waitUntilClosed(long timeOutMillis) throws Exception;
    public boolean isOpen();
}
