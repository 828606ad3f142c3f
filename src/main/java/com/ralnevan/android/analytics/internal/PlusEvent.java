package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.ExposeValue;

/**
 * A class of the Plus event to be sent to the analytics pipeline
 */
public class PlusEvent extends PlusEventBase
{
    final String eventId;
    IAnalyticsEvent.Payload payload;
    
    /**
     * PlusEvent constructor
     * @param eventId event Id.
     */
    public PlusEvent(String eventId)
    {
        this.eventId = eventId;
        payload = new Payload() { };
    }
    
    /**
     * PlusEvent constructor
     * @param eventId event Id.
     * @param payload event payload.
     */
    public PlusEvent(String eventId, IAnalyticsEvent.Payload payload)
    {
        this.eventId = eventId;
        this.payload = payload;
    }
    
    @ExposeValue(name = "evid")
    @Override
    public String getEventId()
    {
        return eventId;
    }

    @ExposeValue(name = "evpl")
    @Override
    public Payload getEventPayload()
    {
        return payload;
    }

}
