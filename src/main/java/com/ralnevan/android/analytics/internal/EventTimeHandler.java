/*
 * Adds the current time in milliseconds as "evts", the milliseconds since this handler was created
 * as "seqdt", and the default time zone's display name as "tz".
 */
package com.ralnevan.android.analytics.internal;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class EventTimeHandler implements IJSONObjectHandler {

  private long startTime;
  
  public EventTimeHandler()
  {
    startTime = System.currentTimeMillis();
  }
  
  @Override
  public void process(JSONObject e) throws JSONException
  {
    long timestamp = System.currentTimeMillis();
    e.put("evts", timestamp);
    e.put("seqdt",  timestamp - startTime);
    e.put("tz", TimeZone.getDefault().getDisplayName());
  }

}
