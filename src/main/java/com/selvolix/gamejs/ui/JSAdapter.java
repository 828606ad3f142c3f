package com.selvolix.gamejs.ui;

import com.selvolix.gamejs.Log;
import com.selvolix.gamejs.NgEngine;
import com.selvolix.gamejs.NgJNI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a view's events to the script: {"event": name, key: value, ...} to NgJNI.handleUIEvent on
 * the engine's thread.
 */
public abstract class JSAdapter {

    public void triggerCustomEventResponse(String event, Object... keyValues) {
        final JSONObject json = new JSONObject();
        try {
            json.put("event", event);
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                json.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            Log.e("JSAdapter", "Event " + event + " not sent", e);
            return;
        }
        NgEngine.getInstance().queueEvent(new Runnable() {
            public void run() {
                NgJNI.handleUIEvent(json.toString());
            }
        });
    }
}
