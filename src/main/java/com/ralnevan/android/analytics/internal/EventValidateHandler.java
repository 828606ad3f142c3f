package com.ralnevan.android.analytics.internal;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Validates the size and shape of an event.
 * <p>
 * 
 * <pre>
 * - For each value of the event:
 * - 	If it finds an object, it goes down one level
 * - 	If it finds a string longer than 1024 characters, throw an exception. Otherwise, continue
 * - 	Whenever it finds an array, throw an exception
 * - 	Once the values are checked, throw an exception if the object exceeds 2048 bytes in UTF8
 * </pre>
 * 
 */
public class EventValidateHandler implements IJSONObjectHandler {

    final int totalObjectSizeLimit = 2 * 1024;
    final int valueSizeLimit = 1 * 1024;

    @Override
    public void process(JSONObject e) throws Exception {
        Iterator<String> keys = e.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = e.get(key);
            processKeysValue(key, value);
        }
        String jsonObjectString = e.toString();
        // The limit is on UTF-8 bytes, while the per-value limit counts chars, so multibyte text
        // reaches it sooner.
        if (jsonObjectString.getBytes("UTF8").length > totalObjectSizeLimit) {
            // substring(0, 20) cannot throw here, since any serialized object over 2048 bytes is
            // longer than 20 chars.
            throw new Exception("Object is ('" + jsonObjectString.substring(0, 20) + " ... ') is bigger than "
                    + totalObjectSizeLimit + " bytes");
        }
    }

    Object processKeysValue(String key, Object value) throws Exception {
        if (value instanceof String) {
            String stringValue = (String) value;
            if (stringValue.length() > valueSizeLimit) {
                throw new Exception("Value of:" + key + " larger than " + valueSizeLimit);
            }
        } else if (value instanceof JSONObject) {
            // Nested objects are checked by the same method, so a nested object must also stay
            // within the 2048-byte total.
            process((JSONObject) value);
        } else if (value instanceof JSONArray) {
            throw new Exception("Arrays are not allowed ");
        }

        return value;
    }
}
