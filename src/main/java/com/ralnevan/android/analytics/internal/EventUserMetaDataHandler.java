/*
 * Adds the user id as "uid" and the gamer tag as "plus" to each event, both fixed at construction;
 * EventReporterSession treats this handler's presence in its list as being logged in.
 */
package com.ralnevan.android.analytics.internal;

import org.json.JSONException;
import org.json.JSONObject;

public class EventUserMetaDataHandler implements IJSONObjectHandler {

    private long userId;
    private String gamerTag;
    
    public EventUserMetaDataHandler(long userId, String gamerTag) {
        this.userId = userId;
        this.gamerTag = gamerTag;
    }

    @Override
    public void process(JSONObject e) throws JSONException
    {
        e.put("uid", userId);
        e.put("plus", gamerTag);
    }

    public long getUserId()
    {
        return this.userId;
    }
    
    public String getGamerTag()
    {
        return this.gamerTag;
    }

}
