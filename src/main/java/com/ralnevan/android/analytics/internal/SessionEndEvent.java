/*
 * Session-end Plus event with the fixed id SFN and the inherited language field.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.global.android.models.ExposeValue;

public class SessionEndEvent extends SessionBaseEvent {

	@Override
	@ExposeValue(name = "evid")
	public String getEventId() {
		return "SFN";
	}
}
