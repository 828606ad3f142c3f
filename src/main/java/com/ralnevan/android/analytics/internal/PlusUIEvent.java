package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.ExposeValue;

/**
 * A base class of the Plus UI event to be sent to the analytics pipeline
 */
@ExposeAsObject
public abstract class PlusUIEvent implements IAnalyticsEvent
{
    @ExposeValue(name = "evcl")
    public String getEventClass()
    {
        return "PLUSUI";
    }
    
    @ExposeValue(name = "srcty")
    public String getSourceType()
    {
        return "GC";
    }
}
