/*
 * Abstract event base fixing the source type to "GC" and the event class to "GAMEOPS"; since the
 * source type is not "PC", EventReporterSession adds no distribution tag to these events.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.ExposeValue;

@ExposeAsObject
public abstract class GameOpsEvent implements IAnalyticsEvent {
  
  //subclasses must define eventId, and payload

  @Override
  @ExposeValue(name = "srcty")
  public String getSourceType() {
    return "GC";
  }
  
  
  @Override
  @ExposeValue(name = "evcl")
  public String getEventClass()
  {
      return "GAMEOPS";
  }

}
