/*
 * Abstract base for session Plus events, returning an empty Payload.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.ExposeValue;

import java.util.Locale;

@ExposeAsObject
public abstract class SessionBaseEvent extends PlusEventBase {
	
	@ExposeValue(name = "lang")
	public final String lang;

	public SessionBaseEvent() {
		// Read once from the default Locale, e.g. "en"; later locale changes don't alter an event
		// already built.
		lang = Locale.getDefault().getLanguage();
	}

	@Override
	public Payload getEventPayload() {
	    return new Payload() { };
	}
}
