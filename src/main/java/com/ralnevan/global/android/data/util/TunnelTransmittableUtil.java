/*
 * Builds the strings that carry data over the tunnel, a class name plus "Factory_delayed" wrapped
 * around a JSON-like object. Also converts string maps to and from a pair of parallel JSON arrays
 * stored under two keys.
 */
package com.ralnevan.global.android.data.util;

import com.ralnevan.global.android.data.TunnelTransmittable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TunnelTransmittableUtil {

	public TunnelTransmittableUtil() {
		
	}
	
	// Builds a string such as UserFactory_delayed({...})
	public static String generateStringForTunnel(String classname, JSONObject data) {
		StringBuilder sb = new StringBuilder();
		sb.append(classname + "Factory_delayed");
		sb.append("(");
		sb.append(data.toString());
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Assembles the object by hand so nested values keep their own form: a TunnelTransmittable
	 * value is inserted as its tunnel call, a JSONArray as raw JSON, and anything else as a quoted
	 * string, so 5 becomes "5". Keys follow the map's iteration order, and an empty map gives e.g.
	 * UserFactory_delayed({}).
	 */
	public static String generateStringForTunnel(String classname, Map<String, Object> data) {
		String json = new String(classname + "Factory_delayed" + "({");
		
		Iterator<String> keys;
		keys = data.keySet().iterator();
		boolean afterFirstIteration = false;
        while(keys.hasNext()) {
        	if (afterFirstIteration) {
        		json += ",";
        	} else {
        		afterFirstIteration = true;
        	}
            String key = keys.next(); // get key
            json += org.json.JSONObject.quote(key);
            json += ":";
            Object value = data.get(key); // get value
            if (value instanceof TunnelTransmittable) {
            	json += ((TunnelTransmittable)value).toJsonStringForTunnel();
            } else if (value instanceof JSONArray) {
            	json += value.toString();
            } else {
            	json += org.json.JSONObject.quote(value == null ? null : value.toString());
            }
        }
		
		return json + "})";
	}
	
    /**
     * Pairs keys[i] with values[i]. Missing arrays or unequal lengths throw, and a repeated key
     * keeps the value from its last position.
     */
    public static Map<String, String> mapFromTwoArrays(JSONObject fromJson, String keysKey, String valuesKey) {
    	Map<String, String> map = new HashMap<String, String>();
    	JSONArray keys = fromJson.optJSONArray(keysKey);
    	JSONArray values = fromJson.optJSONArray(valuesKey);
    	
    	if (null == keys || null == values || keys.length() != values.length()) {
    		throw new RuntimeException("Array Pair " + keysKey + "," + valuesKey
    				+ " cannot be converted into a HashMap in json " + fromJson);
    	}
    	
		try {
			for (int i = 0; i < (keys.length()); ++i) {
				map.put(keys.getString(i), values.getString(i));
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		
		return map;
	}
    
    /**
     * Inverse of mapFromTwoArrays: each entry goes into both arrays at the same index, e.g.
     * {"a":"1"} gives ["a"] and ["1"]. The arrays replace anything already stored under the two
     * keys.
     */
    public static void mapToTwoArrays(Map<String, String> map, Map<String, Object> toJson, String keysKey, String valuesKey) {
    	JSONArray keys = new JSONArray();
    	JSONArray values = new JSONArray();
    	Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
    	while (it.hasNext()) {
    		Map.Entry<String, String> pairs = (Map.Entry<String, String>)it.next();
    		keys.put(pairs.getKey());
    		values.put(pairs.getValue());
    	}
    	
    	toJson.put(keysKey, keys);
    	toJson.put(valuesKey, values);
    }

}
