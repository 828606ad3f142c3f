/*
 * Plus event whose id comes from the caller, with an optional error text exposed under evpl.error
 * and an empty Payload.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.global.android.models.ExposeValue;

public class StartupFlowEvent extends PlusEventBase
{
    String eventId;
    
    @ExposeValue(name = "evpl.error")
    public final String error;
    
    public StartupFlowEvent(String eventId)
    {
        this.eventId = eventId;
        // Explicit null because the final field must be assigned in every constructor.
        this.error = null;
    }

    public StartupFlowEvent(String eventId, String error) {
        this.eventId = eventId;
        this.error = error;
    }

    @Override
    @ExposeValue(name = "evid")
    public String getEventId()
    {
        return eventId;
    }

    @Override
    public Payload getEventPayload()
    {
        return new Payload()
        {
        };
    }
}
