package com.ralnevan.global.android.social.util;

import com.ralnevan.annotations.proguard.PublicAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start and count of a paged request; start defaults to 1, which suggests the first result is
 * numbered 1.
 */
@PublicAPI
public final class PagingOption {
    /** The starting offset within a total set of paged results. */
    public int start = 1;

    /**
     * The number of results that should be returned in a set of paged results.
     */
    public int count = 50;

    public PagingOption() {

    }

    public PagingOption(int start, int count) {
        this.start = start;
        this.count = count;
    }

    /**
     * A put failure is printed and the object built so far is returned.
     */
    public JSONObject toJson() {
        JSONObject jsonOpt = new JSONObject();

        try {
            jsonOpt.put("start", start);
            jsonOpt.put("count", count);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonOpt;
    }
}
