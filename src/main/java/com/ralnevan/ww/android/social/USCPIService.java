/*
 * Sends one GET to the CPI URL built from the boot server and app key, reporting only success or
 * failure to the callback. The path is the mode, and the offer, user and cpitype values go in as
 * query parameters. A configuration failure while creating the client is logged and reported as
 * INVALID_CONFIGURATION, with no request sent.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.IRalnevanHttpClientFactory;
import com.ralnevan.ww.android.network.RalnevanHttpClient;
import com.ralnevan.ww.android.network.RalnevanJsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.RalnevanRequestHelper;

import org.json.JSONObject;

public class USCPIService {

    private static final String TAG = "USCPIService";

    public static interface IPingCallback {
        public void onComplete(SimpleAPIStatus status, Error error);
    }

    public static void ping(IRalnevanHttpClientFactory ralnevanClientFactory, String bootServer, String appKey, String mode, String offerId, String userId, String cpitype, final IPingCallback callback) {
        try {
            RalnevanHttpClient client = ralnevanClientFactory.newClient(RalnevanHttpClient.OAUTH_V1);
            client.setBaseURL(RalnevanRequestHelper.getCPIUrl(bootServer, appKey));
            
            HttpRequest apiRequest = new HttpRequest();
            apiRequest.setMethod("GET");
            // The mode becomes the whole path after a leading slash; for example, mode "x"
            // requests "/x".
            apiRequest.setPath("/" + mode);
            // These three values are added as query parameters, in the order offer, user, cpitype.
            apiRequest.addQueryParam("o", offerId);
            apiRequest.addQueryParam("u", userId);
            apiRequest.addQueryParam("cpitype", cpitype);
            
            client.sendRequest(apiRequest, new RalnevanJsonHttpResponseHandler() {
                
                @Override
                public void onSuccess(JSONObject response) {
                    // The reply body is ignored; any successful JSON object reply counts as
                    // success.
                    callback.onComplete(SimpleAPIStatus.success, null);
                }
                
                @Override
                public void onError(Error error, JSONObject data) {
                    // The server's error is passed through unchanged, and its data is dropped.
                    callback.onComplete(SimpleAPIStatus.error, error);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            MLog.e(TAG, "Invalid config", e);
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_CONFIGURATION, e));
        }
    }
}
