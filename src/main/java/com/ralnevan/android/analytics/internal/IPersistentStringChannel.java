/*
 * String channel that can also be asked to retry failed requests.
 */
package com.ralnevan.android.analytics.internal;

public interface IPersistentStringChannel extends IStringChannel {

    void retryFailedRequests();

}
