/*
 * Pairs an ItemData with a quantity and moves the pair through JSON under the "item" and
 * "quantity" keys. Both createFromJson and the tunnel interface use setFromJson for incoming data.
 * A missing item object throws, while a missing quantity falls back to 1. On the way out, toJson
 * logs JSONException and returns whatever was put before the failure. The tunnel methods tag that
 * JSON as "BillingItem", and they rethrow parse failures as RuntimeException.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.data.TunnelTransmittable;
import com.ralnevan.global.android.data.util.TunnelTransmittableUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BillingItem is a part of Transaction object which wraps item data and
 * quantity of the item.
 * 
 */
public class BillingItem implements Cloneable, Serializable, TunnelTransmittable {

    private static final long serialVersionUID = 1L;
    private static final String KEY_ITEM = "item";
    private static final String KEY_QUANTITY = "quantity";

    private ItemData mItem;
    /**
     * Defaults to 1 so that an item created without an explicit quantity counts as a single unit.
     */
    private int mQuantity = 1;

    public ItemData getItem() {
        return mItem;
    }

    public void setItem(ItemData item) {
        this.mItem = item;
    }

    public int getQuantity() {
        return mQuantity;
    }

    public void setQuantity(int quantity) {
        this.mQuantity = quantity;
    }

    public static BillingItem createFromJson(JSONObject jsObject) throws JSONException {
        BillingItem billingItem = new BillingItem();
        billingItem.setFromJson(jsObject);
        return billingItem;
    }

    public void setFromJson(JSONObject jsObject) throws JSONException {
        setItem(ItemData.createFromJson(jsObject.getJSONObject(KEY_ITEM)));
        // The fallback also applies when reloading an existing object, so an absent key resets a
        // previously set quantity to 1.
        setQuantity(jsObject.optInt(KEY_QUANTITY, 1));
    }

    public JSONObject toJson() {
        JSONObject jsObject = new JSONObject();
        try {
            jsObject.put(KEY_ITEM, getItem().toJson());
            jsObject.put(KEY_QUANTITY, getQuantity());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsObject;
    }
    
    @Override
    public Object clone() {
        Object o = null;
		try {
			o = super.clone();
		}
		catch (Exception e) {
        }
        return o;
    }

    @Override
    public void updateWithJsonObjectFromTunnel(JSONObject jsonObject) {
        try {
            setFromJson(jsonObject);
        } catch (JSONException e) {
            // The tunnel interface's method cannot throw JSONException, so a malformed payload
            // surfaces as an unchecked exception instead.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toJsonStringForTunnel() {
        return TunnelTransmittableUtil.generateStringForTunnel("BillingItem", toJson());
    }
}
