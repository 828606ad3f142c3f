/*
 * Notification event that passes "NTFYACT" to the PlusEvent constructor and exposes a caller-given
 * JSONObject as "evpl"; getEventPayload returns a payload with no members.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.ExposeValue;

import org.json.JSONObject;

@ExposeAsObject
public class NotificationEvent extends PlusEvent {
    @ExposeValue(name = "evpl")
    public final JSONObject evpl;

    public NotificationEvent(JSONObject payload) {
        super("NTFYACT");
        this.evpl = payload;
    }

    @Override
    public IAnalyticsEvent.Payload getEventPayload() {
        return new IAnalyticsEvent.Payload() {
        };
    }
}
