/*
 * Represents a campaign with its time fields, redemption count, payload and a list of
 * RewardCampaignCode entries, converted to and from JSON with the keys in Field. setFromJson
 * rebuilds the whole state, including a new code list, and the tunnel update path uses it as well.
 * toJson nests each code as a JSON object. toJsonStringForTunnel instead nests each code's own
 * tunnel string and then passes the result to TunnelTransmittableUtil.
 */
package com.ralnevan.us.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.TunnelTransmittable;
import com.ralnevan.global.android.data.util.TunnelTransmittableUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class represents an abstraction about reward campaign infomations
 */

@PublicAPI
public class RewardCampaign implements TunnelTransmittable {

    public enum Field {
        UID("uid"),
        REDEMPTIONS("redemptions"),
        STARTS_AT("starts_at"),
        ENDS_AT("ends_at"),
        EXPIRES_AT("expires_at"),
        PAYLOAD("payload"),
        CODES("codes");

        private String mKey;

        private Field(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    };

    private String uid = null;
    private int redemptions = 0;
    private int starts_at = 0;
    private int ends_at = 0;
    private int expires_at = 0;
    private String payload = null;
    private List<RewardCampaignCode> codes = null;

    public RewardCampaign() {}

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Alias of getUid; both pairs read and write the same uid field.
     */
    public String getId() {
        return uid;
    }

    public void setId(String uid) {
        this.uid = uid;
    }

    public int getRedemptions() {
        return redemptions;
    }

    public void setRedemptions(int redemptions) {
        this.redemptions = redemptions;
    }

    public int getStartsAt() {
        return starts_at;
    }

    public void setStartsAt(int starts_at) {
        this.starts_at = starts_at;
    }

    public int getEndsAt() {
        return ends_at;
    }

    public void setEndsAt(int ends_at) {
        this.ends_at = ends_at;
    }

    public int getExpiresAt() {
        return expires_at;
    }

    public void setExpiresAt(int expires_at) {
        this.expires_at = expires_at;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public List<RewardCampaignCode> getCodes() {
        return codes;
    }

    public void setCodes(List<RewardCampaignCode> codes) {
        this.codes = codes;
    }

    public void setFromJson(JSONObject json) {

        // optString and optInt without defaults give an empty string and 0 for missing keys, so
        // every scalar field is overwritten on each call.
        uid = json.optString(Field.UID.getKey());
        redemptions = json.optInt(Field.REDEMPTIONS.getKey());
        starts_at = json.optInt(Field.STARTS_AT.getKey());
        ends_at = json.optInt(Field.ENDS_AT.getKey());
        expires_at = json.optInt(Field.EXPIRES_AT.getKey());
        payload = json.optString(Field.PAYLOAD.getKey());

        // The code list is replaced, not appended to, so codes from an earlier call are dropped
        // even when the new JSON has no codes array.
        codes = new ArrayList<RewardCampaignCode>();

        JSONArray jsonCodes = json.optJSONArray(Field.CODES.getKey());
        if (jsonCodes != null) {
            for (int i = 0; i < jsonCodes.length(); i++) {
                try {
                    JSONObject jsonCode = jsonCodes.getJSONObject(i);
                    // Copies each entry's code value into its uid key before parsing, so the
                    // resulting RewardCampaignCode has a uid equal to its code. For an entry
                    // {"code":"A1"}, the code object ends up with uid "A1". This writes into the
                    // caller's JSON array element, and the getJSONObject call below returns that
                    // same modified object.
                    jsonCode.put(Field.UID.getKey(), jsonCode.get("code"));

                    RewardCampaignCode code = new RewardCampaignCode();
                    code.setFromJson(jsonCodes.getJSONObject(i));
                    codes.add(code);
                } catch (JSONException e) {
                    // An entry without a code key, or an entry that is not an object, aborts the
                    // whole parse. The codes list then holds only the entries parsed before it.
                    throw new RuntimeException (e);
                }
            }
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(Field.UID.getKey(), uid);
            json.put(Field.REDEMPTIONS.getKey(), redemptions);
            json.put(Field.STARTS_AT.getKey(), starts_at);
            json.put(Field.ENDS_AT.getKey(), ends_at);
            json.put(Field.EXPIRES_AT.getKey(), expires_at);
            json.put(Field.PAYLOAD.getKey(), payload);

            JSONArray jsonCodes = new JSONArray();
            // codes must already be set by setFromJson or setCodes when this runs, since the loop
            // iterates it directly.
            for(RewardCampaignCode code:codes) {
                jsonCodes.put(code.toJson());
            }

            json.put(Field.CODES.getKey(), jsonCodes);
        }
        catch (JSONException e) {
            throw new RuntimeException (e);
        }

        return json;
    }

    @Override
    public String toJsonStringForTunnel() {
        JSONObject json = new JSONObject();
        try {
            json.put(Field.UID.getKey(), uid);
            json.put(Field.REDEMPTIONS.getKey(), redemptions);
            json.put(Field.STARTS_AT.getKey(), starts_at);
            json.put(Field.ENDS_AT.getKey(), ends_at);
            json.put(Field.EXPIRES_AT.getKey(), expires_at);
            json.put(Field.PAYLOAD.getKey(), payload);

            JSONArray jsonCodes = new JSONArray();
            for(RewardCampaignCode code:codes) {
                // Each element here is the string returned by the code's toJsonStringForTunnel,
                // not a nested JSON object as in toJson.
                jsonCodes.put(code.toJsonStringForTunnel());
            }

            json.put(Field.CODES.getKey(), jsonCodes);
        }
        catch (JSONException e) {
            throw new RuntimeException (e);
        }

        return TunnelTransmittableUtil.generateStringForTunnel("RewardCampaign", json);
    }

    @Override
    public void updateWithJsonObjectFromTunnel(JSONObject jsonObject) {
        setFromJson(jsonObject);
    }
}
