package com.ralnevan.android.analytics;

import com.ralnevan.android.analytics.internal.GameOpsEvent;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.ExposeValue;

/**
 * Event class for errors
 *
 */
@ExposeAsObject
@PublicAPI
public class ErrorEvent extends GameOpsEvent
{
    @ExposeValue(name = "evpl.err")
    public final String err;

    /**
     * The event id is fixed, so every instance reports under the same "ERR" id.
     */
    @ExposeValue(name = "evid")
    @Override
    public String getEventId()
    {
    	return "ERR";
    }

    /**
     * Constructor
     * 
     * @param err Short error description, typically the message of a thrown exception
     */
    public ErrorEvent(String err)
    {
        this.err = err;
    }
    
    /* (non-Javadoc)
     * @see com.ralnevan.android.analytics.IAnalyticsEvent#getEventPayload()
     */
    @Override
    public Payload getEventPayload()
    {
        // The returned payload is empty; the error text is exposed through the "evpl.err" field
        // instead.
        return new Payload()
        {
        };
    }
}
