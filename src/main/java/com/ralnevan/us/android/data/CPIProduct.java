/*
 * Models a product offer that is read from and written to JSON under one of two key sets, the
 * plain API keys or the camelCase tunnel keys, chosen through Field.getKey. The one-argument
 * setFromJson and the public toJson use the plain keys. The TunnelTransmittable methods pass true,
 * so the tunnel string and the tunnel reader use the same keys. The nested campaign is always
 * handed to RewardCampaign, which has only one key set.
 */
package com.ralnevan.us.android.data;

import android.util.Log;

import com.ralnevan.global.android.data.TunnelTransmittable;
import com.ralnevan.global.android.data.util.TunnelTransmittableUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CPIProduct implements TunnelTransmittable {
    private static final String TAG = "CPIProduct";

    /**
     * Each constant pairs an API key with a tunnel key. The one-argument constructor uses the same
     * key for both, as for app_key, mobacoin and campaign. For example, PRODUCT_ID maps to "id"
     * normally and to "productId" in tunnel mode.
     */
    public enum Field {
        PRODUCT_ID("id", "productId"),
        OFFER_ID("offer_id", "offerId"),
        APP_KEY("app_key"),
        MOBACOIN("mobacoin"),
        CLICK_URL("click_url", "clickUrl"),
        PROMO_IMAGE_URL("promotion_image_url", "promotionImageUrl"),
        STORE_URL("store_url", "storeUrl"),
        CAMPAIGN("campaign");

        private String mKey;
        private String mKeyForTunnel;

        private Field(String key) {
            mKey = key;
            mKeyForTunnel = key;
        }

        private Field(String key, String keyForTunnel) {
            mKey = key;
            mKeyForTunnel = keyForTunnel;
        }

        public String getKey(boolean forTunnel) {
            return (forTunnel) ? mKeyForTunnel : mKey;
        }
    }

    private int productId;
    private String offerId;
    private String appKey;
    private int mobacoin;
    private String clickUrl;
    private String promotionalImage;
    private String storeUrl;
    private RewardCampaign campaign;

    public void setFromJson(JSONObject json) {
        setFromJson(json, false);
    }

    public void setFromJson(JSONObject json, boolean fromTunnel) {
        // Missing numeric keys become 0 through optInt, and missing strings become null through
        // the null fallback. An absent field therefore overwrites any earlier value instead of
        // keeping it.
        setProductId(json.optInt(Field.PRODUCT_ID.getKey(fromTunnel)));
        setOfferId(json.optString(Field.OFFER_ID.getKey(fromTunnel), null));
        setAppKey(json.optString(Field.APP_KEY.getKey(fromTunnel), null));
        setMobacoin(json.optInt(Field.MOBACOIN.getKey(fromTunnel)));
        setClickUrl(json.optString(Field.CLICK_URL.getKey(fromTunnel), null));
        setStoreUrl(json.optString(Field.STORE_URL.getKey(fromTunnel), null));
        setPromotionalImage(json.optString(Field.PROMO_IMAGE_URL.getKey(fromTunnel), null));
        // A fresh RewardCampaign replaces the old one on every call, so campaign data is never
        // merged. The campaign is read under the same key in both modes.
        campaign = new RewardCampaign();
        campaign.setFromJson(json.optJSONObject(Field.CAMPAIGN.getKey(fromTunnel)));
    }

    public JSONObject toJson() {
        return toJson(false);
    }

    /**
     * Writes every field under the keys for the chosen mode. A null string field or a null
     * campaign is passed to put as null, which org.json treats as removing the key, so such fields
     * are left out of the output instead of being written as JSON null.
     */
    private JSONObject toJson(boolean forTunnel) {
        JSONObject json = new JSONObject();
        try {
            json.put(Field.PRODUCT_ID.getKey(forTunnel), productId);
            json.put(Field.OFFER_ID.getKey(forTunnel), offerId);
            json.put(Field.APP_KEY.getKey(forTunnel), appKey);
            json.put(Field.MOBACOIN.getKey(forTunnel), mobacoin);
            json.put(Field.CLICK_URL.getKey(forTunnel), clickUrl);
            json.put(Field.STORE_URL.getKey(forTunnel), storeUrl);
            json.put(Field.PROMO_IMAGE_URL.getKey(forTunnel), promotionalImage);
            // The campaign is always nested through its plain toJson, even when forTunnel is true.
            json.put(Field.CAMPAIGN.getKey(forTunnel), (campaign != null) ? campaign.toJson() : null);

        } catch (JSONException e) {
            // A put failure is only logged, and the object built so far is still returned, so
            // callers may receive a partial JSON.
            Log.e(TAG, "Error creating json: ", e);
        }
        return json;
    }

    @Override
    public String toJsonStringForTunnel() {
        // The tunnel string is built with the tunnel keys, matching what the tunnel reader looks up.
        return TunnelTransmittableUtil.generateStringForTunnel(TAG, toJson(true));
    }

    /**
     * Reads with the tunnel keys, so a product sent as "productId" is restored, while plain JSON
     * under "id" would leave productId at 0.
     */
    @Override
    public void updateWithJsonObjectFromTunnel(JSONObject jsonObject) {
        setFromJson(jsonObject, true);
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public String getOfferId() {
        return offerId;
    }

    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public int getMobacoin() {
        return mobacoin;
    }

    public void setMobacoin(int mobacoin) {
        this.mobacoin = mobacoin;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public String getPromotionalImage() {
        return promotionalImage;
    }

    public void setPromotionalImage(String promotionalImage) {
        this.promotionalImage = promotionalImage;
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    public void setStoreUrl(String storeUrl) {
        this.storeUrl = storeUrl;
    }

    public RewardCampaign getCampaign() {
        return campaign;
    }

    public void setCampaign(RewardCampaign campaign) {
        this.campaign = campaign;
    }
}
