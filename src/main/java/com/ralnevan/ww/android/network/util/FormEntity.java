/*
 * Collects form fields in a concurrent map and turns them into a UTF-8
 * application/x-www-form-urlencoded body. Setting a key again replaces its value. The body lists
 * fields in the map's iteration order, not the order they were set.
 */
package com.ralnevan.ww.android.network.util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class FormEntity {
    private ConcurrentHashMap<String, String> items = new ConcurrentHashMap<String,String>();

    /** Stands in for a null value, which the concurrent map cannot hold. */
    private static final String NULL_VALUE = new String();
    
    public void setField(String key, String value) {
        // ConcurrentHashMap rejects null keys and values. A null value is replaced by NULL_VALUE,
        // an object distinct from any "" a caller passes, while a null key throws
        // NullPointerException.
        items.put(key, value == null ? NULL_VALUE : value);
    }
    
    public UrlEncodedFormEntity toUrlEncodedFormEntity() throws UnsupportedEncodingException {
        ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
        Set<Map.Entry<String,String>> entrySet = items.entrySet();
        for (Map.Entry<String,String> entry : entrySet) {
            // The == identity check restores null only for NULL_VALUE itself, so a real "" stays
            // "".
            list.add(new BasicNameValuePair(entry.getKey(), entry.getValue() == NULL_VALUE ? null : entry.getValue()));
        }
        return new UrlEncodedFormEntity(list, "UTF-8");
    }
}
