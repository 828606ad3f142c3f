/*
 * Session heartbeat with the fixed id SHB whose caller-supplied JSON travels as the public evpl
 * field.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.global.android.models.ExposeValue;

import org.json.JSONObject;

public class SessionHeartbeatEvent extends SessionBaseEvent {
    
    @ExposeValue(name = "evpl")
    public JSONObject evpl;
    
    
    public SessionHeartbeatEvent(JSONObject evpl)
    {
        this.evpl = evpl;
    }

    @Override
    public Payload getEventPayload()
    {
        // Stays empty, as in SessionBaseEvent; the heartbeat data lives in evpl.
        return new Payload() { };
    }
    
    @Override
    @ExposeValue(name = "evid")
    public String getEventId() {
        return "SHB";
    }
}
