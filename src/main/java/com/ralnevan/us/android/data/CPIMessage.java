/*
 * Holds an offer prompt with yes/no button labels. fromJSON reads it from a JSON object and toJSON
 * writes it back under the same snake_case keys. Parsing always marks the message to use an alert
 * and turns every missing key into an empty string.
 */
package com.ralnevan.us.android.data;

import org.json.JSONException;
import org.json.JSONObject;

public class CPIMessage extends RalnevanMessage {
    String offerId = "";
    String labelYES;
    String labelNO;
    String appKey;
    String userId;

    /**
     * Neither fromJSON nor toJSON touches this flag, so it keeps its false default across a JSON
     * round trip.
     */
    public boolean alwaysShowAlertDialog = false;

    public static CPIMessage fromJSON(JSONObject object) {
        CPIMessage msg = new CPIMessage();
        // Set for every parsed offer whatever the JSON holds, and toJSON does not write it.
        msg.useAlert = true;

        msg.offerId = object.optString("offer_id", "");
        msg.title = object.optString("title", "");
        msg.text  = object.optString("text", "");
        msg.labelYES = object.optString("yes_button_label", "");
        msg.labelNO  = object.optString("no_button_label", "");

        msg.appKey = object.optString("app_key", "");
        msg.userId = object.optString("user_id", "");
        return msg;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("offer_id", offerId);
            json.put("title", title);
            json.put("text", text);
            json.put("yes_button_label", labelYES);
            json.put("no_button_label", labelNO);

            json.put("app_key", appKey);
            json.put("user_id", userId);
            return json;
        } catch (JSONException e) {
            throw new RuntimeException("JSON error while converting "
                    + " message to json", e);
        }
    }

    public String getOfferId() {
        return offerId;
    }

    public String getLabelYES() {
        return labelYES;
    }

    public String getLabelNO() {
        return labelNO;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getUserId() {
        return userId;
    }
}
