/*
 * Stamps each event with "seq", a per-instance counter starting at 1; the lock keeps numbers
 * unique across threads.
 */
package com.ralnevan.android.analytics.internal;

import org.json.JSONException;
import org.json.JSONObject;

public class EventSequenceNumberHandler implements IJSONObjectHandler {

  long next = 1;
  
  @Override
  public void process(JSONObject e) throws JSONException
  {
    synchronized(this)
    {
      long seq = next;
      next += 1;
      e.put("seq", seq);
    }
  }

}
