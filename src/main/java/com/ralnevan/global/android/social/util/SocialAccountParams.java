/*
 * Holds a social account's type, id and token and turns them into a JSON object with the keys
 * social_type, social_id and social_token. The setters return this so calls can be chained.
 */
package com.ralnevan.global.android.social.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialAccountParams {

    private String social_type = "";
    private String social_id = "";
    private String social_token = "";

    /**
     * Arguments come in the order id, token, type, not the field order; swapping them stores the
     * wrong values.
     */
    public SocialAccountParams(String id, String token, String type) {
        social_type = type;
        social_id = id;
        social_token = token;
    }

    public SocialAccountParams setSocialType(String type) {
        social_type = type;
        return this;
    }

    public SocialAccountParams setSocialId(String id) {
        social_id = id;
        return this;
    }

    public SocialAccountParams setSocialToken(String token) {
        social_token = token;
        return this;
    }

    public String getSocialType() {
        return social_type;
    }

    public String getSocialId() {
        return social_id;
    }

    public String getSocialToken() {
        return social_token;
    }

    /**
     * A null field is left out, because org.json's put with a null value removes the key.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("social_type", social_type);
            json.put("social_id", social_id);
            json.put("social_token", social_token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
