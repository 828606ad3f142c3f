/*
 * Rewrites a fixed set of event properties in place into a canonical form, upper case with only
 * letters and digits kept; normalizeString is also reused to clean session tags.
 */
package com.ralnevan.android.analytics.internal;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This handler normalizes certain properties: upper case, with all
 * non-alphanumeric characters removed.
 */

public class EventPropertyNormalizerHandler implements IJSONObjectHandler {

    final Set<String> keysToNormalize = new HashSet<String>();

    public EventPropertyNormalizerHandler()
    {
        keysToNormalize.add("afam");
        keysToNormalize.add("asku");
        keysToNormalize.add("srcty");
        keysToNormalize.add("evcl");
        keysToNormalize.add("evid");
        keysToNormalize.add("pltfmsku");
        keysToNormalize.add("carr");
        keysToNormalize.add("srv");
    }

    @Override
    public void process(JSONObject e) throws JSONException
    {
        for(String key : keysToNormalize) {
            if(!e.has(key)) continue;
            // Absent keys are skipped; present values are read as strings and overwritten, e.g.
            // "web-app_2" becomes "WEBAPP2".
            e.put(key, normalizeString(e.getString(key)));
        }
    }

    static String normalizeString(String value) {
        // Locale.ROOT keeps the result independent of the device language; a value made only of
        // symbols becomes an empty string.
        return value.toUpperCase(Locale.ROOT).replaceAll("[\\W_]+", "");
    }

}
