/*
 * Asks the server whether a message is acceptable and reports the server's "valid" flag to a
 * Profanity callback.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Profanity;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.IRalnevanHttpClientFactory;
import com.ralnevan.ww.android.network.RalnevanHttpClient;
import com.ralnevan.ww.android.network.RalnevanJsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.RalnevanRequestHelper;

import org.json.JSONException;
import org.json.JSONObject;

@PrivateAPI
public class WWProfanity
{


    /**
     * A null or empty message throws before a client is made. Every later outcome, including a
     * client-configuration failure, reaches the callback, with false as the flag whenever the
     * status is error.
     */
    public static void checkProfanity(String message, IRalnevanHttpClientFactory clientFactory, String bootServer, String appKey, final Profanity.ICheckProfanityCallback callback) throws InvalidParameterException
    {
        if (message == null || message.length() == 0)
        {
            throw new InvalidParameterException();
        }
        
        final HttpRequest req = new HttpRequest();
        req.setMethod("GET");
        // The message travels as the "data" query parameter of a GET request.
        req.addQueryParam("data", message);

        try
        {
            final RalnevanHttpClient client = clientFactory.newClient(RalnevanHttpClient.OAUTH_V1);
            String checkProfanityUrl = RalnevanRequestHelper.getCheckProfanityRequestUrl(bootServer, appKey);
            client.setBaseURL(checkProfanityUrl);
            
            client.sendRequest(req, new RalnevanJsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject response)
                {
                    MLog.d("RalnevanJsonHttpResponseHandler", "checkProfanity response from server:" + response);
                    try
                    {
                        // getBoolean throws when "valid" is missing or is not a boolean (org.json
                        // also accepts the strings "true" and "false"). That case is reported as
                        // SERVER_UNEXPECTED_RESPONSE.
                        boolean valid = response.getBoolean("valid");
                        callback.onComplete(SimpleAPIStatus.success, null, valid);
                    }
                    catch (JSONException e)
                    {
                        callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e), false);
                    }
                }
                
                @Override
                public void onError(Error error, JSONObject response)
                {
                    MLog.e("RalnevanJsonHttpResponseHandler", "checkProfanity request failure", error);
                    callback.onComplete(SimpleAPIStatus.error, error, false);
                }
            });
        }
        catch (InvalidCredentialsConfigurationException e)
        {
              // A client that cannot be configured is reported as RALNEVAN_NOT_INITIALIZED instead
              // of being thrown.
              callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), false);
        }
    }
}
