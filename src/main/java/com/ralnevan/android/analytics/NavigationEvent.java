package com.ralnevan.android.analytics;

import com.ralnevan.android.analytics.internal.PlusUIEvent;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.ExposeValue;

/**
 * A PlusUIEvent specialized for documenting user navigating between screens
 *
 */
@ExposeAsObject
@PublicAPI
public class NavigationEvent extends PlusUIEvent
{
	/**
	 * Identifier for the screen player originated from
	 */
    @ExposeValue(name = "evpl.fro")
    public final String from;
    
	/**
	 * Identifier for the screen player arrives at
	 */
    @ExposeValue(name = "evpl.to")
    public final String to;

    /**
     * Identifier for the button that initiated the screen transition
     */
    @ExposeValue(name = "evpl.btnid")
    public final String btnid;

    /* (non-Javadoc)
     * @see com.ralnevan.android.analytics.IAnalyticsEvent#getEventId()
     */
    @ExposeValue(name = "evid")
    @Override
    public String getEventId()
    {
    	// Fixed id, so every navigation is reported as "NAV" with from, to and button in the
    	// payload.
    	return "NAV";
    }

    public NavigationEvent(String from, String to, String btnid)
    {
        this.from = from;
        this.to = to;
        this.btnid = btnid;
    }
    
    /* (non-Javadoc)
     * @see com.ralnevan.android.analytics.IAnalyticsEvent#getEventPayload()
     */
    @Override
    public Payload getEventPayload()
    {
        // Empty payload; the screen and button ids are exposed through the "evpl." fields.
        return new Payload()
        {
        };
    }
     
}
