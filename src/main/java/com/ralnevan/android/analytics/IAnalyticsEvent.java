package com.ralnevan.android.analytics;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.ExposeValue;

/**
 * Interface for analytics Events
 * 
 */
@ExposeAsObject
@PublicAPI
public interface IAnalyticsEvent
{
    /**
     * Return the given event class
     * 
     * @return event class
     */
    @ExposeValue(name = "evcl")
    public String getEventClass();

    /**
     * Return the event id
     * 
     * @return event id
     */
    @ExposeValue(name = "evid")
    public String getEventId();

    /**
     * Return the source type - typically "GC" (game client)
     * 
     * @return source type
     */
    @ExposeValue(name = "srcty")
    public String getSourceType();

    /**
     * Marker type with no members; implementations expose their data through annotated fields
     * instead.
     */
    @ExposeAsObject
    public interface Payload
    {
        // NOP
    }

    @ExposeValue(name = "evpl")
    public Payload getEventPayload();

}
