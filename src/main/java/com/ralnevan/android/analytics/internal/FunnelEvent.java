/*
 * Abstract event base fixing the source type to "GC" and the event class to "FUNNEL", leaving the
 * remaining IAnalyticsEvent methods to subclasses.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.ExposeValue;

@ExposeAsObject
public abstract class FunnelEvent implements IAnalyticsEvent {

  @Override
  @ExposeValue(name = "srcty")
  public String getSourceType() {
    return "GC";
  }
  
  @Override
  @ExposeValue(name = "evcl")
  public String getEventClass()
  {
      return "FUNNEL";
  }

}
