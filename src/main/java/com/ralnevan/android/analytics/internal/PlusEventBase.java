/*
 * Abstract base shared by the Plus events here, fixing event class PLUS and source type PC while
 * each subclass supplies its own id and payload.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.ExposeValue;

/**
 * This class all Plus events will inherit from.
 */
@ExposeAsObject
public abstract class PlusEventBase implements IAnalyticsEvent
{
    @ExposeValue(name = "evcl")
    public String getEventClass()
    {
        return "PLUS";
    }
    
    @ExposeValue(name = "srcty")
    public String getSourceType()
    {
        return "PC";
    }
}
