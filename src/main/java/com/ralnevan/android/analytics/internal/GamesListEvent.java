/*
 * Event whose id and payload come straight from the caller; the given JSONObject is held by
 * reference and exposed under "evpl", and each construction logs the operation and payload at info
 * level.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.ExposeValue;
import com.ralnevan.global.android.util.MLog;

import org.json.JSONObject;

@ExposeAsObject
public class GamesListEvent extends PlusEventBase {

    @ExposeValue(name = "evid")
    public final String evid;

    @ExposeValue(name = "evpl")
    public final JSONObject evpl;

    public GamesListEvent(String operation, JSONObject payload) {
        MLog.i("GamesListEvent", "Reporting event " + operation + " with payload " + payload);

        this.evid = operation;
        this.evpl = payload;
    }

    @Override
    public String getEventId() {
        return this.evid;
    }

    /**
     * Returns a payload with no members, separate from the evpl field.
     */
    @Override
    public IAnalyticsEvent.Payload getEventPayload() {
        return new IAnalyticsEvent.Payload() {};
    }
}
