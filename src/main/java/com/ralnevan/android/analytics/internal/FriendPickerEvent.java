/*
 * Event carrying a caller-given event id and a picked-friends count, each published under an
 * ExposeValue name.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.ExposeValue;

public class FriendPickerEvent extends PlusUIEvent {
  
    @ExposeValue(name = "evid")
    public final String evid;
    
    @ExposeValue(name = "evpl.numFriendsPicked")
    public final int numFriendsPicked;
    
    
    /**
     * The count defaults to 0 when only the operation is known.
     */
    public FriendPickerEvent(String operation)
    {
        this.evid = operation;
        this.numFriendsPicked = 0;
    }
    
    

    public FriendPickerEvent(String operation, int numFriendsPicked)
    {
        this.evid = operation;
        this.numFriendsPicked = numFriendsPicked;
    }



      /**
       * Returns a payload with no members; the event's data sits in the annotated fields.
       */
      @Override
      public IAnalyticsEvent.Payload getEventPayload() {
          return new IAnalyticsEvent.Payload() {
          };
      }



            @Override
            public String getEventId() {
                return evid;
            }



          


}
