/*
 * Revenue event with class REV and source PC fixed by both constructors, an id given by the caller
 * and an optional JSON object exposed as the evpl field.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.ExposeValue;

import org.json.JSONObject;

@ExposeAsObject
public class RevenueEvent implements IAnalyticsEvent
{
    @ExposeValue(name = "evcl")
    public final String evcl;

    @ExposeValue(name = "evid")
    public String evid;

    @ExposeValue(name = "srcty")
    public final String srcty;

    @ExposeValue(name = "evpl")
    public JSONObject evpl;
    
    public RevenueEvent(String revenueEventId)
    {
        evcl = "REV";
        srcty = "PC";
        // evid is not final, so it can be reassigned after construction.
        evid = revenueEventId;
    }

    public RevenueEvent(String revenueEventId, JSONObject value) {
        evcl = "REV";
        srcty = "PC";
        evid = revenueEventId;
        // With the one-argument constructor evpl stays null.
        evpl = value;
    }
    @Override
    public Payload getEventPayload()
    {
        // Empty; the JSON, if any, is carried by the evpl field instead.
        return new Payload() { };
    }
    @Override
    public String getEventClass()
    {
        return evcl;
    }
    @Override
    public String getEventId()
    {
        return evid;
    }
    @Override
    public String getSourceType()
    {
        return srcty;
    }
}
