package com.selvolix.gamejs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actions the script leaves for the system (NgJNI.pushPendingSystemBinding). This app binds no
 * system actions, so each one is logged and dropped.
 */
public class NgSystemBinding {

    public static void processOneAction(JSONObject action) throws JSONException {
        Log.w("NgSystemBinding", "No system binding for action " + action.toString());
    }
}
