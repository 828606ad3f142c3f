/*
 * Abstract base that pins every subclass's event class to PLST and source type to GC, leaving
 * event id and payload to the subclasses.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.ExposeValue;

@ExposeAsObject
public abstract class PlayerEvent implements IAnalyticsEvent
{
    @ExposeValue(name = "evcl")
    public String getEventClass() {
        return "PLST";
    }

    @ExposeValue(name = "srcty")
    public String getSourceType() {
        return "GC";
    }
}
