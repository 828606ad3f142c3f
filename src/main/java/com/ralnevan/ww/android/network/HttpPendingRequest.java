package com.ralnevan.ww.android.network;

import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pending http request placeholder.
 *
 */
public class HttpPendingRequest
{
	/* unique http requests */
	private static volatile ConcurrentHashMap<UUID, Vector<?>> callbackPendingRequest = new ConcurrentHashMap<UUID, Vector<?>>();

	/**
	 * Get the pending callback http request.
	 */
	public static ConcurrentHashMap<UUID, Vector<?>> getCallbackPendingRequest()
	{
		// A single map is shared by the whole process. Replacing it through the setter affects
		// every caller, and volatile makes the new reference visible across threads.
		return callbackPendingRequest;
	}

	/**
	 * Set the callback pending request.
	 */
	public static void setCallbackPendingRequest(ConcurrentHashMap<UUID, Vector<?>> callbackPendingRequest)
	{
		HttpPendingRequest.callbackPendingRequest = callbackPendingRequest;
	}
}
