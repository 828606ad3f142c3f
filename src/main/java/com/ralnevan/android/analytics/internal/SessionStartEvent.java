/*
 * Session-start event with the fixed id SST that also carries the webview base URL, exposed under
 * evpl.webviewurl.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.ExposeValue;

@ExposeAsObject
public class SessionStartEvent extends SessionBaseEvent {

    @ExposeValue(name="evpl.webviewurl")
    public final String webviewURL;
    
	public SessionStartEvent(String baseURL) {
		// Captures the language before the URL is stored.
		super();
        webviewURL = baseURL;
	}
	
	@Override
	@ExposeValue(name = "evid")
	public String getEventId() {
		return "SST";
	}
}
