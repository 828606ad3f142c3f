/*
 * Holds one bank item's id, name, description, image URL and integer price, and converts it to and
 * from JSON. setFromJson takes the price from "value", or else from "price". toJson writes it back
 * under "price", so its output parses again. The tunnel methods wrap these two conversions. The
 * origin price, currency label and item-for-cash fields are reached only through their getters and
 * setters.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.data.TunnelTransmittable;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.data.util.TunnelTransmittableUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class ItemData implements Serializable, TunnelTransmittable {
    private static final long serialVersionUID = 1L;
    private static final String KEY_VALUE = "value";
    private static final String KEY_IMAGE_URL = "imageUrl";
    private static final String KEY_PRICE = "price";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";

    /**
     * Fields are package-private, so other classes in this package can read and write them without
     * the setters.
     */
    String mId;
    String mName;
    String mOriginPriceLabel;
    double mOriginPrice;
    int mPrice;
    String mOriginCurrencyLabel;
    String mLongDescription;
    String mImageUrl;
    boolean mItemForCash;

    /**
     * Every text field starts as an empty string rather than null, and the numbers and the flag
     * start at zero and false.
     */
    public ItemData() {
        mId = "";
        mName = "";
        mOriginPriceLabel = "";
        mOriginPrice = 0;
        mPrice = 0;
        mOriginCurrencyLabel = "";
        mLongDescription = "";
        mImageUrl = "";
        mItemForCash = false;
    }

    public String getId() {
        return mId;
    }

    /**
     * getItemId and getId are aliases for the same field, as are setItemId and setId.
     */
    public String getItemId() {
        return mId;
    }

    public void setId(String mId) {
        this.mId = mId;
    }

    public void setItemId(String mId) {
        this.mId = mId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String pName) {
        mName = pName;
    }

    public int getPrice() {
        return mPrice;
    }

    public void setPrice(int price) {
        this.mPrice = price;
    }

    public String getLongDescription() {
        return mLongDescription;
    }

    public void setLongDescription(String pLongDescription) {
        mLongDescription = pLongDescription;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String pImageUrl) {
        mImageUrl = pImageUrl;
    }

    /**
     * String form of original price.
     *
     * @return String form of original price.
     */
    public String getOriginPriceLabel() {
        return mOriginPriceLabel;
    }

    /**
     * Sets string form of original price.
     *
     * @param originPriceLabel String form of original price.
     */
    public void setOriginPriceLabel(String originPriceLabel) {
        this.mOriginPriceLabel = originPriceLabel;
    }

    /**
     * Original price.
     *
     * @return Original price.
     */
    public double getOriginPrice() {
        return mOriginPrice;
    }

    /**
     * Sets original price.
     *
     * @param originPrice Original price.
     */
    public void setOriginPrice(double originPrice) {
        this.mOriginPrice = originPrice;
    }

    /**
     * String form of original currency.
     *
     * @return String form of original currency.
     */
    public String getOriginCurrencyLabel() {
        return mOriginCurrencyLabel;
    }

    /**
     * Sets string form of original currency.
     *
     * @param originCurrencyLabel String form of original currency.
     */
    public void setOriginCurrencyLabel(String originCurrencyLabel) {
        this.mOriginCurrencyLabel = originCurrencyLabel;
    }

    public boolean getItemForCash() {
        return mItemForCash;
    }

    public void setItemForCash(boolean pItemForCash) {
        mItemForCash = pItemForCash;
    }

    public static ItemData createFromJson(JSONObject json) throws JSONException {
        ItemData billingItem = new ItemData();
        billingItem.setFromJson(json);
        return billingItem;
    }

    public void setFromJson(JSONObject json) throws JSONException {
        // The id and a value or price are required, and a missing one throws JSONException. The
        // other text fields fall back to "".
        setId(json.getString(KEY_ID));
        setName(json.optString(KEY_NAME, ""));
        setLongDescription(json.optString(KEY_DESCRIPTION, ""));
        setImageUrl(json.optString(KEY_IMAGE_URL, ""));

        // value is checked before price, so when both keys are present, price is ignored.
        Object price;
        if(json.has(KEY_VALUE)) {
            price = json.opt(KEY_VALUE);
        }
        else if (json.has(KEY_PRICE)) {
            price = json.opt(KEY_PRICE);
        }
        else {
            throw new JSONException("No value or price for item " + getId());
        }

        // A string price such as "250" is parsed to 250; a non-numeric string makes parseInt throw
        // NumberFormatException rather than JSONException.
        if(price != null && price instanceof String) {
            setPrice(Integer.parseInt((String)price));
        }
        else {
            // Any other value is cast to Integer, so the JSON must hold the price as an integer or
            // a numeric string.
            setPrice((Integer)price);
        }

    }

    /**
     * Only id, name, price, description and imageUrl are written; the origin price, labels and
     * item-for-cash flag are left out, so parsing the result into a new ItemData leaves them at
     * their defaults.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_ID, getId());
            json.put(KEY_NAME, getName());
            json.put(KEY_PRICE, getPrice());
            json.put(KEY_DESCRIPTION, getLongDescription());
            json.put(KEY_IMAGE_URL, getImageUrl());
        } catch (JSONException e) {
            // A JSON failure is rethrown unchecked, so toJson declares no exception.
            throw new RuntimeException(e);
        }
        return json;
    }

    @Override
    public void updateWithJsonObjectFromTunnel(JSONObject jsonObject) {
        try {
            // Copies the tunnel's itemId value into the key that User.Field.ID names before
            // parsing, changing the caller's object; a missing itemId becomes an empty string.
            jsonObject.put(User.Field.ID.getKey(), jsonObject.optString("itemId"));
            setFromJson(jsonObject);
        } catch (JSONException e) {
            // Parse failures become unchecked exceptions, since this method declares no checked
            // exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toJsonStringForTunnel() {
        return TunnelTransmittableUtil.generateStringForTunnel("ItemData", toJson());
    }
}
