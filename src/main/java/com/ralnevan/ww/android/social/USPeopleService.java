/*
 * Fetches one user by id with a GET to the update-user URL plus "/" and the id. The pretty-printed
 * reply is logged line by line at debug level, then converted with
 * MBUParcelableUser.createFromJson and handed to responseHandler. Request errors reach the handler
 * without the response body. A configuration failure while creating the client is printed and
 * rethrown to the caller rather than sent to the handler.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.us.android.data.MBUParcelableUser;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.IRalnevanHttpClientFactory;
import com.ralnevan.ww.android.network.RalnevanHttpClient;
import com.ralnevan.ww.android.network.RalnevanJsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.RalnevanRequestHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class USPeopleService {

    public static void getMBUUser(IRalnevanHttpClientFactory ralnevanClientFactory, String bootServer, 
            String appKey, String userId, final IRalnevanHttpResponseHandler.OnGetUserResponseHandler responseHandler) throws InvalidCredentialsConfigurationException {
        try {
            final RalnevanHttpClient client = ralnevanClientFactory.newClient(RalnevanHttpClient.OAUTH_V1);
            client.setBaseURL(RalnevanRequestHelper.getUpdateUserUrl(bootServer, appKey));
            
            final HttpRequest apiRequest = new HttpRequest();
            apiRequest.setMethod("GET");
            
            // The user id is appended after a slash as the only path segment.
            String path = "/" + userId;
            apiRequest.setPath(path);
            
            RalnevanJsonHttpResponseHandler ralnevanJsonHttpResponseHandler = new RalnevanJsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        // toString(1) indents nested values by one space. Splitting on newlines
                        // logs each line as its own entry, and a failure here only skips the
                        // logging.
                        String[] split = response.toString(1).split("\n");
                        for (String string : split) {
                            MLog.d("RalnevanJsonHttpResponseHandler", string);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    
                    // Conversion runs whether or not the logging succeeded. The result goes
                    // straight to the handler.
                    MBUUser user = MBUParcelableUser.createFromJson(response);
                    responseHandler.onComplete(user);
                }
                @Override
                public void onError(Error error, JSONObject response) {
                    // Only the Error is forwarded; the response JSON is dropped.
                    responseHandler.onError(error);
                }
            };
            client.sendRequest(apiRequest, ralnevanJsonHttpResponseHandler);
        } catch (InvalidCredentialsConfigurationException e) {
            e.printStackTrace();
            // The rethrow makes configuration problems the caller's to handle, unlike the sibling
            // services that report them through a callback.
            throw e;
        }
    }

}
