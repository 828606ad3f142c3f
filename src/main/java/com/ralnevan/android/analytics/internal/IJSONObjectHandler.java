package com.ralnevan.android.analytics.internal;

import org.json.JSONObject;

/**
 * Used to hook custom logic executed just before sending a JSON. For example, certain
 * ids may be included in all events.
 * 
 */
public interface IJSONObjectHandler {
	/**
	 * A thrown exception makes the session send the event as an empty string.
	 */
	void process(JSONObject e) throws Exception;
}
