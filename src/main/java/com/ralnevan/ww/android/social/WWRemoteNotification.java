/*
 * Sends remote notifications and reads or switches whether they are enabled. Each call uses an
 * OAuth v1 client pointed at the remote-notification URL, with a path set per operation. None of
 * the three methods throws: a client-configuration failure is logged and reported as
 * RALNEVAN_NOT_INITIALIZED, and request or parse failures also go to the callback. The get and set
 * calls use the same "/@me/@self/@app" path and differ only in HTTP method: GET to read, PUT or
 * DELETE to change.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.data.RemoteNotificationPayload;
import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.RemoteNotification;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.IRalnevanHttpClientFactory;
import com.ralnevan.ww.android.network.RalnevanHttpClient;
import com.ralnevan.ww.android.network.RalnevanJsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.FormEntity;
import com.ralnevan.ww.android.network.util.RalnevanRequestHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods to send Remote Notifications and to get and set whether they are enabled.
 */
public class WWRemoteNotification
{        
    private static final String TAG = WWRemoteNotification.class.getSimpleName();

    /**
     * Posts payload to the recipient named by to. An empty or null message is rejected as
     * INVALID_DATA before a client is created. A successful call hands the callback a
     * RemoteNotificationResponse parsed from the reply; every error path passes null instead.
     */
    public static void send(String to, RemoteNotificationPayload payload, String bootServer, String appKey, IRalnevanHttpClientFactory clientFactory,
                            final RemoteNotification.ISendCallback callback)
    {
        if(payload.getMessage() == null || payload.getMessage().length() == 0)
        {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA), null);
            return;
        }
        
        RalnevanHttpClient client;
        try
        {
            client = clientFactory.newClient(RalnevanHttpClient.OAUTH_V1);
        }
        catch (InvalidCredentialsConfigurationException e)
        {
            MLog.e(TAG, "Received InvalidCredentialsConfigurationException", e);
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), null);
            return;
        }

        client.setBaseURL(RalnevanRequestHelper.getRemoteNotificationUrl(bootServer, appKey));
        
        HttpRequest req = new HttpRequest();
        req.setMethod("POST");
        try
        {
            // The recipient is URL-encoded into the last path segment, so "a b/c" becomes
            // "/@app/@all/a+b%2Fc" and cannot add path segments of its own.
            req.setPath("/@app/@all/" + URLEncoder.encode(to, "utf-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            MLog.e(TAG, "Encoding exception", e);
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e), null);
            return;
        }

        JSONObject payloadJson = payload.toJson();
        
        FormEntity formEntity = new FormEntity();
        // The whole payload JSON is sent as one string in the "payload" form field.
        formEntity.setField("payload", payloadJson.toString());
        
        req.setBody(formEntity);
        
        client.sendRequest(req, new RalnevanJsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(JSONObject json)
            {
                MLog.d("RalnevanJsonHttpResponseHandler", "Successfully sent notification: " + json.toString());
                try
                {
                    // A reply that RemoteNotificationResponse cannot parse counts as a failure and
                    // is reported as INVALID_DATA.
                    callback.onComplete(SimpleAPIStatus.success, null, RemoteNotificationResponse.fromJSON(json));
                }
                catch (JSONException e)
                {
                    MLog.e("RalnevanJsonHttpResponseHandler", "Received JSONException", e);
                    callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA, e), null);
                }
            }
            
            @Override
            public void onError(Error error, JSONObject content)
            {
                MLog.e("RalnevanJsonHttpResponseHandler", "Received error", error);
                callback.onComplete(SimpleAPIStatus.error, error, null);
            }
        });
    }

    /**
     * Reads the current enabled flag with a GET. The callback gets false alongside any error
     * status, so callers must look at the status and not the flag alone.
     */
    public static void getRemoteNotificationsEnabled(String bootServer, String appKey, final IRalnevanHttpClientFactory clientFactory,
                                                     final RemoteNotification.IGetRemoteNotificationsEnabledCallback callback)
    {
        RalnevanHttpClient client;
        try
        {
            client = clientFactory.newClient(RalnevanHttpClient.OAUTH_V1);
        }
        catch (InvalidCredentialsConfigurationException e)
        {
            MLog.e(TAG, "Received InvalidCredentialsConfigurationException", e);
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), false);
            return;
        }

        client.setBaseURL(RalnevanRequestHelper.getRemoteNotificationUrl(bootServer, appKey));
        
        HttpRequest req = new HttpRequest();
        req.setPath("/@me/@self/@app");
        req.setMethod("GET");
        
        client.sendRequest(req, new RalnevanJsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(JSONObject json)
            {
                // A null reply, or one without "enabled", is reported as INVALID_DATA. An
                // "enabled" value that is not a boolean makes getBoolean throw and is reported as
                // UNKNOWN_ERROR.
                if (json != null && json.has("enabled"))
                {
                    try
                    {
                        callback.onComplete(SimpleAPIStatus.success, null, json.getBoolean("enabled"));
                    }
                    catch (JSONException e)
                    {
                        MLog.e(TAG, "JSONException occured", e);
                        callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.UNKNOWN_ERROR, e), false);
                    }
                }
                else
                {
                    callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA), false);
                }
            }

            @Override
            public void onError(Error error, JSONObject content)
            {
                MLog.e(TAG, "Received error while setting remote notifications", error);
                callback.onComplete(SimpleAPIStatus.error, error, false);
            }
        });
    }

    /**
     * Turns notifications on or off at the path that getRemoteNotificationsEnabled reads. No body
     * is sent; the choice is carried only by the HTTP method, with true sending PUT and false
     * sending DELETE.
     */
    public static void setRemoteNotificationsEnabled(boolean enable, String bootServer, String appKey, final IRalnevanHttpClientFactory clientFactory,
                                                     final RemoteNotification.ISetRemoteNotificationsEnabledCallback callback)
    {
        RalnevanHttpClient client;
        try
        {
            client = clientFactory.newClient(RalnevanHttpClient.OAUTH_V1);
        }
        catch (InvalidCredentialsConfigurationException e)
        {
            MLog.e(TAG, "Received InvalidCredentialsConfigurationException", e);
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
            return;
        }

        client.setBaseURL(RalnevanRequestHelper.getRemoteNotificationUrl(bootServer, appKey));
        
        HttpRequest req = new HttpRequest();
        req.setPath("/@me/@self/@app");
        req.setMethod(enable ? "PUT" : "DELETE");
        
        client.sendRequest(req, new RalnevanJsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(JSONObject json)
            {
                // The reply body is not read; any success response counts.
                callback.onComplete(SimpleAPIStatus.success, null);
            }

            @Override
            public void onError(Error error, JSONObject content)
            {
                MLog.e(TAG, "Received error while setting remote notifications", error);
                callback.onComplete(SimpleAPIStatus.error, error);
            }
        });
    }
}
