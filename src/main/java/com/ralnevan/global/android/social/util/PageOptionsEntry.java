package com.ralnevan.global.android.social.util;

import com.ralnevan.annotations.proguard.PublicAPI;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * One entry of a result page: the entry's JSON object and its values by key.
 */
@PublicAPI
public class PageOptionsEntry {

    private JSONObject value;

    public PageOptionsEntry(JSONObject value) {
        this.value = value;
    }

    public JSONObject getValue() {
        return value;
    }

    public HashMap<String, Object> getValues() {
        HashMap<String, Object> values = new HashMap<String, Object>();
        Iterator<String> keys = value.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            values.put(key, value.opt(key));
        }
        return values;
    }
}
