package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.global.android.util.Pair;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class transcodes CreditItems to and from the JSON purchase payload.
 * JSONExceptions are caught and logged instead of being thrown.
 */

public class PayloadTranscoder implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String TAG = "PayloadTranscoder";
    // Payload key of the item
    private static final String BM_ITEM_CODE     = "i";
    // Payload key of the store visit id
    private static final String BM_STORE_VISIT_ID = "s";

    public PayloadTranscoder() {
    }

    //make a new payload based on storeVisitId, the item and the current user id
    public JSONObject makePayload(final String storeVisitId, final BankCreditItem item) {
        MLog.d(TAG, "makePayload: storeVisitId=" + storeVisitId);
        JSONObject ret = new JSONObject();
        try {
            ret.put(BM_STORE_VISIT_ID, storeVisitId);
            ret.put(BM_ITEM_CODE, item.toJSON(true, 190));

            // A missing session or user leaves "userid" out, and the payload is still returned.
            try {
                ret.put("userid", RalnevanImpl.__private.getSession()
                        .getUser().getId());
            } catch (final NullPointerException ex) {
                MLog.e(TAG, "NullPointerException in makePayload: ", ex);
            }
        } catch (final JSONException e) {
            // On failure the partly filled object is returned, never null.
            MLog.e(TAG, "JSONException in makePayload: ", e);
        }
        MLog.d(TAG, "makePayload: " + ret);
        return ret;
    }

    public Pair<String, BankCreditItem> decodePayload(final String payload) {
        // A null or unparsable string gives ("", null). A JSON object that fails decoding gives
        // null for the visit id instead, so callers must handle both.
        if (payload == null) {
            return Pair.of("", (BankCreditItem) null);
        }
        try {
            final JSONObject mystery = new JSONObject(payload);
            return decodePayload(mystery);
        } catch (final JSONException e) {
            return Pair.of("", (BankCreditItem) null);
        }
    }

    /**
     * Decode a payload
     *
     * @param payload JSONObject to decode
     * @return the store visit id and the decoded CreditItem
     */
    public Pair<String, BankCreditItem> decodePayload(final JSONObject payload) {
        MLog.d(TAG, "decodePayload: " + payload);
        String storeVisitId = null;
        BankCreditItem item = null;
        try {
            // The item is decoded before the visit id, so a missing "s" still returns the item
            // with a null id. A missing or bad "i" returns null for both.
            final JSONObject mcitj = payload.getJSONObject(BM_ITEM_CODE);
            item = new BankCreditItem(mcitj, true);
            storeVisitId = payload.getString(BM_STORE_VISIT_ID);
        } catch (final JSONException e) {
            MLog.e(TAG, "JSONException in decodePayload: ", e);
        }

        return new Pair<String, BankCreditItem>(storeVisitId,
                item);
    }
}
