/*
 * Models a bank transaction: an id, a comment, a state, published and updated strings and a list
 * of BillingItem, with conversion to and from JSON. setFromJson accepts the id under either "id"
 * or "uid". It maps the state text to TransactionState through StateFromString. toJson reverses
 * this through StringForState and BillingItem.toJson. The tunnel methods wrap these conversions,
 * and clone gives a shallow copy.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.TunnelTransmittable;
import com.ralnevan.global.android.data.util.TunnelTransmittableUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@PublicAPI
public class Transaction implements Cloneable, TunnelTransmittable {
    private static final String KEY_ID = "id";
    private static final String KEY_UID = "uid";
    private static final String KEY_ITEMS = "items";
    private static final String KEY_COMMENT = "comment";
    private static final String KEY_STATE = "state";
    private static final String KEY_PUBLISHED = "published";
    private static final String KEY_UPDATED = "updated";

    /**
     * The id, transaction id and uid accessors all read and write this one field.
     */
    String mId;
    /**
     * Stays null after construction until setItems or setFromJson runs, so getItems can return
     * null on a fresh object.
     */
    List<BillingItem> mItems;
    String mComment;
    TransactionState mState;
    String mPublished;
    String mUpdated;

    @PublicAPI
    public enum TransactionState {
        STATE_NEW,
        STATE_AUTHORIZED,
        STATE_CANCELED,
        STATE_OPEN,
        STATE_CLOSED,
        STATE_SAME,
        STATE_INVALID
    };

    public Transaction() {
        mId = "";
        mComment = "";
        // A new transaction is invalid until a state is set or parsed.
        mState = TransactionState.STATE_INVALID;
        mPublished = "";
        mUpdated = "";
    }

    public String getId() {
        return mId;
    }

    public String getTransactionId() {
        return mId;
    }

    public String getUid() {
        return mId;
    }

    public void setId(String transactionId) {
        this.mId = transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.mId = transactionId;
    }

    public void setUid(String uid) {
        this.mId = uid;
    }

    public List<BillingItem> getItems() {
        return mItems;
    }

    public void setItems(List<BillingItem> items) {
        this.mItems = items;
    }

    public String getComment() {
        return mComment;
    }

    public void setComment(String comment) {
        this.mComment = comment;
    }

    public String getStateString() {
        return StringForState(mState);
    }

    public TransactionState getState() {
        return mState;
    }

    public TransactionState getStateEnum() {
        return mState;
    }

    public void setState(TransactionState state) {
        this.mState = state;
    }

    public String getPublished() {
        return mPublished;
    }

    public void setPublished(String published) {
        this.mPublished = published;
    }

    /**
     * getUpdate and setUpdate are aliases of getUpdated and setUpdated for the same field.
     */
    public String getUpdate() {
        return mUpdated;
    }

    public void setUpdate(String updated) {
        this.mUpdated = updated;
    }

    public String getUpdated() {
        return mUpdated;
    }

    public void setUpdated(String updated) {
        this.mUpdated = updated;
    }

    public static Transaction createFromJson(JSONObject json) throws JSONException {
        Transaction transaction = new Transaction();
        transaction.setFromJson(json);
        return transaction;
    }

    public static TransactionState StateFromString(String state) {
        // Matching is exact and case-sensitive; "Open" or any unknown text maps to STATE_INVALID
        // rather than failing.
        if (state.equals("authorized")) {
            return TransactionState.STATE_AUTHORIZED;
        } else if (state.equals("canceled")) {
            return TransactionState.STATE_CANCELED;
        } else if (state.equals("closed")) {
            return TransactionState.STATE_CLOSED;
        } else if (state.equals("new")) {
            return TransactionState.STATE_NEW;
        } else if (state.equals("open")) {
            return TransactionState.STATE_OPEN;
        } else {
            return TransactionState.STATE_INVALID;
        }
    }

    public static String StringForState(TransactionState state) {
        // Starts empty, so STATE_SAME, which has no case, yields "" like STATE_INVALID; parsing
        // that "" gives STATE_INVALID, so STATE_SAME does not survive a JSON round trip.
        String str = "";
        switch (state) {
            case STATE_AUTHORIZED:
                str = "authorized";
                break;
            case STATE_CANCELED:
                str = "canceled";
                break;
            case STATE_CLOSED:
                str = "closed";
                break;
            case STATE_NEW:
                str = "new";
                break;
            case STATE_OPEN:
                str = "open";
                break;
            case STATE_INVALID:
                str = "";
                break;
        }
        return str;
    }

    public void setFromJson(JSONObject json) throws JSONException {
        //The 'id' key should exist for Transaction. In some cases "uid" will be returned instead.
        setId(json.optString(KEY_ID, ""));
        // If both keys are absent the id stays "", and toJson later omits it.
        if (getId() == null  || getId().length() == 0) {
            setId(json.optString(KEY_UID, ""));
        }
        setComment(json.optString(KEY_COMMENT, ""));
        // state, published and updated are required: a missing one throws JSONException before the
        // items are read, while the id and comment already set keep their new values.
        setState(StateFromString(json.getString(KEY_STATE)));
        setPublished(json.getString(KEY_PUBLISHED));
        setUpdated(json.getString(KEY_UPDATED));

        List<BillingItem> result = new ArrayList<BillingItem>();
        // items is optional; when it is absent or not an array, the transaction gets an empty
        // list, replacing any earlier one.
        JSONArray items = json.optJSONArray(KEY_ITEMS);
        if (null != items) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject itemJsonObj = items.optJSONObject(i);
                result.add(BillingItem.createFromJson(itemJsonObj));
            }
        }
        setItems(result);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // ID can be null in some cases
            if (getId() != null && getId().length() != 0) {
                json.put(KEY_ID, getId());
            }
            json.put(KEY_COMMENT, getComment());
            json.put(KEY_STATE, getStateString());
            json.put(KEY_PUBLISHED, getPublished());
            json.put(KEY_UPDATED, getUpdated());
            JSONArray array = new JSONArray();
            // A null item list is written as an empty array, so the items key is always present.
            if (mItems != null) {
                for (BillingItem item : mItems) {
                    array.put(item.toJson());
                }
            }
            json.put(KEY_ITEMS, array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public Object clone() {
        Object obj = null;
        try {
            // Object.clone copies field references, so the clone shares the items list and its
            // BillingItem objects with the original; any failure is swallowed and null is
            // returned.
            obj = super.clone();
        } catch (Exception e) {}
        return obj;
    }

    @Override
    public void updateWithJsonObjectFromTunnel(JSONObject jsonObject) {
        try {
            // Parse failures become unchecked exceptions, since this method declares no checked
            // exception.
            setFromJson(jsonObject);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toJsonStringForTunnel() {
        return TunnelTransmittableUtil.generateStringForTunnel("Tranaction", toJson());
    }
}
