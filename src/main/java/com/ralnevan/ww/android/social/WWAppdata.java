/*
 * Reads, writes and removes a user's key/value app-data entries for one game. Each of the three
 * static methods gets a fresh OAuth v1 client from the given factory and aims it at the app-data
 * URL that RalnevanRequestHelper builds from the boot server and game id. It then fills an
 * HttpRequest with an HTTP method and a comma-joined "fields" query parameter and sends it
 * asynchronously. Outcomes reach the caller only through the callback, and no state is kept
 * between calls.
 */
package com.ralnevan.ww.android.social;

import android.text.TextUtils;

import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Appdata;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.IRalnevanHttpClientFactory;
import com.ralnevan.ww.android.network.RalnevanHttpClient;
import com.ralnevan.ww.android.network.RalnevanJsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.RalnevanRequestHelper;

import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All Appdata API convenience methods.
 */
public class WWAppdata {
    
    /**
     * Fetches the entries stored for userId, optionally limited to the given keys. A credentials
     * configuration failure from newClient is not caught here, so it reaches the caller as a
     * thrown exception rather than a callback error.
     */
    public static void getEntries(final String userId, final List<String> keys, IRalnevanHttpClientFactory httpClientFactory, String bootServer, String gameId, final Appdata.IGetEntriesCallback callback) throws InvalidParameterException, InvalidCredentialsConfigurationException {
        RalnevanHttpClient httpClient = httpClientFactory.newClient(RalnevanHttpClient.OAUTH_V1);
        httpClient.setBaseURL(RalnevanRequestHelper.getAppDataRequestUrl(bootServer, gameId));
        HttpRequest request = new HttpRequest();
        request.setMethod("GET");
        // A null or empty key list sends no "fields" parameter, so the server chooses what to
        // return. For example, ["level","coins"] becomes fields=level,coins.
        if(keys != null && keys.size() > 0) {
            String fieldsTemp = TextUtils.join(",", keys);
            request.addQueryParam("fields", fieldsTemp);
        }
        
        httpClient.sendRequest(request, new RalnevanJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    MLog.d("RalnevanJsonHttpResponseHandler", "getEntries - response from server:" + response);
                    // getJSONObject throws when "entry" is missing, which sends the call to the
                    // INVALID_DATA branch below.
                    JSONObject entry = response.getJSONObject("entry");
                    // optJSONObject gives null when the reply has nothing under this user id, so
                    // that case is handled as a branch rather than as an exception.
                    JSONObject data = entry.optJSONObject(userId);
                    // This local list shadows the keys parameter. It collects every key the server
                    // returned for the user, which need not match the keys that were requested.
                    ArrayList<String> keys = new ArrayList<String>();
                    ArrayList<String> values = new ArrayList<String>();
                    // An absent user is reported as success with two empty lists, not as an error.
                    if (data == null) {
                        MLog.d("RalnevanJsonHttpResponseHandler", "getEntries - data not found for user id: " + userId);
                        callback.onComplete(SimpleAPIStatus.success, null, keys, values);
                    } else {
                        // keys and values are filled side by side, so index i in one list belongs
                        // with index i in the other.
                        Iterator<String> iter = data.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String value = data.getString(key);
                            keys.add(key);
                            values.add(value);
                        }
                        
                        callback.onComplete(SimpleAPIStatus.success, null, keys, values);
                    }
                } catch (JSONException e) {
                    MLog.e("RalnevanJsonHttpResponseHandler", "getEntries - response from server had invalid data: " + response, e);
                    // Any JSON failure drops both lists and reports null for them, with the cause
                    // wrapped as INVALID_DATA.
                    callback.onComplete(SimpleAPIStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.INVALID_DATA, e), null, null);
                }
            }
            
            @Override
            public void onError(com.ralnevan.global.android.lang.Error error, JSONObject response) {
                MLog.e("RalnevanJsonHttpResponseHandler", "getEntries - request failure", error);
                callback.onComplete(SimpleAPIStatus.error, error, null, null);
            }
        });
    }

    /**
     * Posts the map's entries as a JSON body. A null map is rejected synchronously with
     * InvalidParameterException, before any client is created.
     */
    public static void updateEntries(final Map<String, String> entries, IRalnevanHttpClientFactory httpClientFactory, String bootServer, String gameId, final Appdata.IUpdateEntriesCallback callback) throws InvalidParameterException, InvalidCredentialsConfigurationException {
        if (entries == null) {
            throw new InvalidParameterException();
        }
        
        RalnevanHttpClient httpClient = httpClientFactory.newClient(RalnevanHttpClient.OAUTH_V1);
        httpClient.setBaseURL(RalnevanRequestHelper.getAppDataRequestUrl(bootServer, gameId));
        HttpRequest request = new HttpRequest();
        request.setMethod("POST");
        // The "fields" parameter names exactly the keys that go into the body. For example, {a=1,
        // b=2} sends fields=a,b and the body {"a":"1","b":"2"}, while an empty map sends fields=
        // with an empty body {}.
        String fieldsTemp = TextUtils.join(",", entries.keySet());
        request.addQueryParam("fields", fieldsTemp);
        JSONObject jsonObject = new JSONObject();
        for (String key : entries.keySet()) {
            try {
                jsonObject.put(key, entries.get(key));
            } catch (JSONException e) {
                // A failed put is rethrown unchecked to the caller and never reaches the callback.
                throw new RuntimeException(e);
            }
        }
        try {
            // StringEntity here is built with the UTF-8 charset. Any encoding failure becomes an
            // unchecked exception instead of a callback error.
            StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
            request.setBody(entity);
        } catch (UnsupportedCharsetException e) {
            throw new RuntimeException("Unsupported encoding exception");
        }
        
        httpClient.sendRequest(request, new RalnevanJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                MLog.d("RalnevanJsonHttpResponseHandler", "updateEntries response from server:" + response);
                // Success echoes the map's keys as a new list. The server reply is only logged and
                // never parsed.
                ArrayList<String> results = new ArrayList<String>(entries.keySet());
                callback.onComplete(SimpleAPIStatus.success, null, results);
            }
            
            @Override
            public void onError(com.ralnevan.global.android.lang.Error error, JSONObject response) {
                MLog.e("RalnevanJsonHttpResponseHandler", "updateEntries request failure", error);
                callback.onComplete(SimpleAPIStatus.error, error, null);
            }
        });
    }

    /**
     * Deletes the named keys. A null list throws InvalidParameterException synchronously, and an
     * empty list still sends a request, with an empty "fields" value.
     */
    public static void deleteEntries(final List<String> keys, IRalnevanHttpClientFactory httpClientFactory, String bootServer, String gameId, final Appdata.IDeleteEntriesCallback callback) throws InvalidParameterException, InvalidCredentialsConfigurationException {
        if (keys == null) {
            throw new InvalidParameterException();
        }
        RalnevanHttpClient httpClient = httpClientFactory.newClient(RalnevanHttpClient.OAUTH_V1);
        httpClient.setBaseURL(RalnevanRequestHelper.getAppDataRequestUrl(bootServer, gameId));
        HttpRequest request = new HttpRequest();
        request.setMethod("DELETE");
        String fieldsTemp = TextUtils.join(",", keys);
        request.addQueryParam("fields", fieldsTemp);
        
        httpClient.sendRequest(request, new RalnevanJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                MLog.d("RalnevanJsonHttpResponseHandler", "updateEntries response from server:" + response);
                // The result is a copy of the requested keys, not keys read from the reply.
                ArrayList<String> results = new ArrayList<String>(keys);
                callback.onComplete(SimpleAPIStatus.success, null, results);
            }
            
            @Override
            public void onError(com.ralnevan.global.android.lang.Error error, JSONObject response) {
                MLog.e("RalnevanJsonHttpResponseHandler", "updateEntries request failure", error);
                callback.onComplete(SimpleAPIStatus.error, error, null);
            }
        });
    }
    
}
