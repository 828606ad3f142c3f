/*
 * Carries one funnel stage as an analytics event. The funnel name doubles as the event id returned
 * by getEventId, and the stage number and stage name are exposed under evpl.stage and
 * evpl.stageName. The payload object is empty, so these fields carry the data.
 */
package com.ralnevan.android.analytics;

import com.ralnevan.android.analytics.internal.FunnelEvent;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.ExposeValue;

@ExposeAsObject
@PublicAPI
public class FunnelStageEvent extends FunnelEvent {
	@ExposeValue(name = "evid")
    public final String evid;
	
	@ExposeValue(name = "evpl.stage")
	public final int stage;
	
	@ExposeValue(name = "evpl.stageName")
	public final String stageName;

	public FunnelStageEvent(String funnelName, int funnelStage, String funnelStageName)
	{
		// The funnel name becomes the event id, unlike events that return a fixed code.
		this.evid = funnelName;
		this.stage = funnelStage;
		this.stageName = funnelStageName;
	}

    /* (non-Javadoc)
     * @see com.ralnevan.android.analytics.IAnalyticsEvent#getEventPayload()
     */
	@Override
    public Payload getEventPayload()
    {
        return new Payload()
        {

        };
    }

    /* (non-Javadoc)
     * @see com.ralnevan.android.analytics.IAnalyticsEvent#getEventId()
     */
    @Override
    public String getEventId()
    {
    	return evid;
    }
}
