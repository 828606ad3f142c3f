/*
 * Holds one campaign code with its channel, marketing text, icon URL and redemption count, parsed
 * from and written to JSON under the keys in Field. The tunnel methods reuse toJson and
 * setFromJson, so tunnel JSON and plain JSON share one key set.
 */
package com.ralnevan.us.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.TunnelTransmittable;
import com.ralnevan.global.android.data.util.TunnelTransmittableUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class represents an abstraction about reward campaign code
 */
@PublicAPI
public class RewardCampaignCode implements TunnelTransmittable {

    public enum Field {
        UID("uid") ,
        CODE("code"),
        CHANNEL("channel"),
        MARKETING_COPY("marketing_copy"),
        ICON_URL("icon_url"),
        REDEMPTIONS("redemptions");

        private String mKey;

        private Field(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    };

    private String uid = null;
    private String code = null;
    private String channel = null;
    private String marketing_copy = null;
    private String icon_url = null;
    private int redemptions = 0;

    public RewardCampaignCode() {}

    public void setFromJson(JSONObject json) {
        // optString without a default gives an empty string for a missing key, and optInt gives 0.
        uid = json.optString(Field.UID.getKey());
        code = json.optString(Field.CODE.getKey());
        channel = json.optString(Field.CHANNEL.getKey());
        marketing_copy = json.optString(Field.MARKETING_COPY.getKey());

        // fall back to the "copy" key when no marketing copy is given
        if (marketing_copy.length() == 0) {
            // For {"copy":"Save 10%"} with no marketing_copy key, the first lookup yields "" and
            // this branch picks up "Save 10%". An explicitly empty marketing_copy also falls
            // through to copy.
            marketing_copy = json.optString("copy");
        }
        icon_url = json.optString(Field.ICON_URL.getKey());
        redemptions = json.optInt(Field.REDEMPTIONS.getKey());
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Fields still null from the constructor are passed to put as null, which removes the
            // key, so a code that was never parsed is written without them.
            json.put(Field.UID.getKey(), uid);
            json.put(Field.CODE.getKey(), code);
            json.put(Field.CHANNEL.getKey(), channel);
            // Text read from copy is written back only under marketing_copy, so copy itself never
            // appears in the output.
            json.put(Field.MARKETING_COPY.getKey(), marketing_copy);
            json.put(Field.ICON_URL.getKey(), icon_url);
            json.put(Field.REDEMPTIONS.getKey(), redemptions);
        }
        catch (JSONException e) {
            throw new RuntimeException (e);
        }

        return json;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMarketingCopy() {
        return marketing_copy;
    }

    public void setMarketingCopy(String marketingCopy) {
        this.marketing_copy = marketingCopy;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getIconUrl() {
        return icon_url;
    }

    public void setIconUrl(String iconUrl) {
        this.icon_url = iconUrl;
    }

    public int getRedemptions() {
        return redemptions;
    }

    public void setRedemptions(int redemptions) {
        this.redemptions = redemptions;
    }

    @Override
    public String toJsonStringForTunnel() {
        return TunnelTransmittableUtil.generateStringForTunnel("RewardCampaignCode", toJson());
    }

    @Override
    public void updateWithJsonObjectFromTunnel(JSONObject jsonObject) {
        // Tunnel JSON uses the same keys as toJson, so the ordinary parser applies unchanged.
        setFromJson(jsonObject);
    }

}
