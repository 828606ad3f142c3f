package com.ralnevan.android.analytics;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.ExposeValue;

import org.json.JSONObject;

/**
 * SocialEvents are used for documenting the interaction between two players
 * or generally should be used when action is evoked within social graph of a player (for instance friends)
 *
 */
@ExposeAsObject
@PublicAPI
public class SocialEvent implements IAnalyticsEvent
{
    @ExposeValue(name = "evid")
    public final String evid;
    
    /**
     * Friend id is optional and may be null; it is exposed at the top level as "frid".
     */
    @ExposeValue(name = "frid")
    public final String frid;
    
    @ExposeValue(name = "evpl")
    public final JSONObject evpl;

    /**
     * Constructor
     *
     * @param eventId
     *            Event Identifier
     * @param friendId
     *            Opt Friend Id
     * @param payload
     *            Optional payload. Put all the contextual information here
     */
    public SocialEvent(String eventId, String friendId, JSONObject payload)
    {
        this.evid = eventId;
        this.frid = friendId;
        this.evpl = payload;
    }
    
    /* (non-Javadoc)
     * @see com.ralnevan.android.analytics.IAnalyticsEvent#getEventClass()
     */
    @ExposeValue(name = "evcl")
    @Override
    public String getEventClass()
    {
    	// Fixed class "SOCL" and source "GC" for every social event.
    	return "SOCL";
    }

    /* (non-Javadoc)
     * @see com.ralnevan.android.analytics.IAnalyticsEvent#getEventId()
     */
    @Override
    public String getEventId()
    {
        return evid;
    }
    
    /* (non-Javadoc)
     * @see com.ralnevan.android.analytics.IAnalyticsEvent#getSourceType()
     */
    @ExposeValue(name = "srcty")
    @Override
    public String getSourceType()
    {
        return "GC";
    }

    /* (non-Javadoc)
     * @see com.ralnevan.android.analytics.IAnalyticsEvent#getEventPayload()
     */
    @Override
    public Payload getEventPayload()
    {
        // Empty payload object; the caller's JSON payload is exposed through the evpl field.
        return new Payload()
        {

        };
    }
}
