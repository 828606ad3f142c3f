/*
 * Maps a Facebook user's five profile fields to and from a flat JSON object, and lets the object
 * travel over the tunnel under the type name "FacebookUser". Reading and writing use the same keys
 * from Field, so toJson output fed back to setFromJson restores every field.
 */
package com.ralnevan.global.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.util.TunnelTransmittableUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains information about a user from Facebook.
 */
@PublicAPI
public class FacebookUser extends UserData implements TunnelTransmittable {

    /**
     * Keys into Facebook user data fields.
     */
    public enum Field {
        UID("uid"),
        USERNAME("username"),
        NAME("name"),
        EMAIL("email"),
        PICTURE("picture");

        /**
         * JSON key this constant reads and writes; the same key serves both ordinary and tunnel
         * JSON.
         */
        private String mKey;

        private Field(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }

    /**
     * Uses optString, so a missing key sets that field to an empty string instead of throwing, and
     * every field is overwritten rather than keeping an earlier value.
     */
    public void setFromJson(final JSONObject json) {
        setUid(json.optString(Field.UID.getKey()));
        setUsername(json.optString(Field.USERNAME.getKey()));
        setName(json.optString(Field.NAME.getKey()));
        setEmail(json.optString(Field.EMAIL.getKey()));
        setPicture(json.optString(Field.PICTURE.getKey()));
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(Field.UID.getKey(), getUid());
            json.put(Field.USERNAME.getKey(), getUsername());
            json.put(Field.NAME.getKey(), getName());
            json.put(Field.EMAIL.getKey(), getEmail());
            json.put(Field.PICTURE.getKey(), getPicture());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json;
    }

    @Override
    public String toJsonStringForTunnel() {
        return TunnelTransmittableUtil.generateStringForTunnel("FacebookUser", toJson());
    }

    @Override
    public void updateWithJsonObjectFromTunnel(JSONObject jsonObject) {
        setFromJson(jsonObject);
    }
}
