/*
 * Builds a session id once and adds it as "sid" to every event it processes.
 */
package com.ralnevan.android.analytics.internal;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class EventSessionMetaDataHandler implements IJSONObjectHandler {

    private String sessionId;

    private static SecureRandom secureRandom = new SecureRandom();
    
    public EventSessionMetaDataHandler(String sessionTag) {
        if(sessionTag == null) {
            sessionTag = "";
        }
      // The tag is normalized, then cut to 8 characters, e.g. "my game-tag" gives "MYGAMETA", and
      // a 512-bit random number in base 32 is appended; a null tag gives no prefix.
      sessionTag = EventPropertyNormalizerHandler.normalizeString(sessionTag);
      if(sessionTag.length() > 8) {
          sessionTag = sessionTag.substring(0, 8);
      }
      sessionId = sessionTag + new BigInteger(512, secureRandom).toString(32);
    }

    public String getSessionId()
    {
        return sessionId;
    }
    
    @Override
    public void process(JSONObject e) throws JSONException {
        e.put("sid", sessionId);
    }

}
