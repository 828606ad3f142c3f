/*
 * Calls the auth and device-account endpoints and removes stored guest credentials from the
 * device. The two network methods each build an OAuth v1 client, aim it at a URL from
 * RalnevanRequestHelper, and report results only through the callback, turning a credentials
 * configuration failure into RALNEVAN_NOT_INITIALIZED. authorizeToken maps a server error code of
 * 401 to UNAUTHORIZED, whether that code arrives in a success body or an error body. The guest
 * helpers run synchronously through MBUUser.
 */
package com.ralnevan.ww.android.social;

import android.content.Context;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.common.android.social.CommonAuth;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Auth;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.IRalnevanHttpClientFactory;
import com.ralnevan.ww.android.network.RalnevanHttpClient;
import com.ralnevan.ww.android.network.RalnevanJsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.RalnevanRequestHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Authentication APIs mainly used internally by the Ralnevan SDK.
 * 
 * Most users of the Ralnevan SDK should not ever need to call these methods.
 */
@PrivateAPI
public class WWAuth {
    private static final String TAG = WWAuth.class.getSimpleName();
     
    /**
     * Exchanges an access token for a verifier string. A null token throws
     * InvalidParameterException synchronously, and every later failure goes to the callback
     * instead.
     */
    public static void authorizeToken(String accessToken, IRalnevanHttpClientFactory httpClientFactory, String bootServer, String gameId, final Auth.IAuthorizeTokenCallback callback) throws InvalidParameterException{
        if (accessToken == null) {
            throw new InvalidParameterException();
        }
        // The token travels as query parameters alongside authorize=1. The POST has no body.
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.addQueryParam("authorize", "1");
        httpRequest.addQueryParam("oauth_token", accessToken);
        httpRequest.setMethod("POST");
        
        try {
            RalnevanHttpClient httpClient = httpClientFactory.newClient(RalnevanHttpClient.OAUTH_V1);
            httpClient.setBaseURL(RalnevanRequestHelper.getAuthRequestUrl(bootServer, gameId));
            httpClient.sendRequest(httpRequest, new RalnevanJsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    MLog.n(TAG, "authorizeToken response from server:" + response);
                    try {
                        // An HTTP success can still carry success:false. If the flag is absent,
                        // getBoolean throws and the call lands in the SERVER_UNEXPECTED_RESPONSE
                        // branch.
                        boolean success = response.getBoolean("success");
                        if (success) {
                            // The oauth_verifier value, despite this variable's name, is what the
                            // callback receives as its third argument.
                            String oauthToken = response.getString("oauth_verifier");
                            callback.onComplete(SimpleAPIStatus.success, null, oauthToken);
                        } else {
                            // Both "error" and "error_msg" must be present. If either is missing,
                            // the reply is reported as SERVER_UNEXPECTED_RESPONSE.
                            int error = response.getInt("error");
                            String errorMsg = response.getString("error_msg");
                            // For example, {"success":false,"error":401,"error_msg":"x"} yields
                            // UNAUTHORIZED and drops the message, while error 500 yields
                            // ServerError(500, "x").
                            if (error == 401) {
                                callback.onComplete(SimpleAPIStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.UNAUTHORIZED), null);
                            } else {
                                callback.onComplete(SimpleAPIStatus.error, new ServerError(error, errorMsg), null);
                            }
                        }
                    } catch (JSONException e) {
                        callback.onComplete(SimpleAPIStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e), null);
                    }
                }
                
                @Override
                public void onError(com.ralnevan.global.android.lang.Error error, JSONObject response) {
                    MLog.e(TAG, "authorizeToken request failure", error);
                    try {
                        // The error body is checked for the same 401 code. If there is no numeric
                        // "error" field, the catch falls back to the handler's own Error.
                        int errorFromServer = response.getInt("error");
                        if (errorFromServer == 401) {
                            callback.onComplete(SimpleAPIStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.UNAUTHORIZED), null);
                        } else {
                            callback.onComplete(SimpleAPIStatus.error, error, null);
                        }
                    } catch (JSONException e) {
                        callback.onComplete(SimpleAPIStatus.error, error, null);
                    }

                }
            });
        } catch(InvalidCredentialsConfigurationException e) {
            // Missing credentials are reported as RALNEVAN_NOT_INITIALIZED through the callback, so
            // this method never throws that exception.
            callback.onComplete(SimpleAPIStatus.error,
                    new com.ralnevan.global.android.lang.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e),
                    null);
        }
    }

    /**
     * Forgets the stored guest nickname and password, so the next start cannot log the guest in
     * again.
     */
    public static void deleteGuestUserNicknameAndPassword(Context context) {
        MBUUser.deleteGuestUserNicknameAndPassword(context);
    }

    /**
     * Deletes the stored guest credentials of this device and reports success.
     */
    public static void deleteGuestCredentials(CommonAuth.IDeleteGuestCredentialsCallback callback) {
        // The context comes from RalnevanImpl, not from the caller.
        deleteGuestUserNicknameAndPassword(RalnevanImpl.__private.getContext());
        // Success is reported straight after the synchronous delete. No failure path exists in
        // this method.
        callback.onComplete(SimpleAPIStatus.success, null);
    }

    /**
     * Reads the accounts associated with a device; the server's reply goes to the callback
     * unparsed.
     */
    public static void getNumberOfDeviceAssociatedUsers(String deviceId, String bootServer, String gameId, final CommonAuth.IGetNumberOfDeviceAssociatedUsersCallback callback) {
        try {
            // Unlike authorizeToken, the client factory comes from RalnevanImpl rather than from a
            // parameter.
            RalnevanHttpClient httpClient = RalnevanImpl.__private.newClientFactory().newClient(RalnevanHttpClient.OAUTH_V1);
            // The device id is built into the URL by the helper, not sent as a query parameter.
            httpClient.setBaseURL(RalnevanRequestHelper.getDeviceAccountsRequestUrl(bootServer, gameId, deviceId));
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setMethod("GET");
            httpClient.sendRequest(httpRequest, new RalnevanJsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    // The raw JSON reply goes to the callback. Reading the user count out of it is
                    // left to the callback.
                    callback.onComplete(SimpleAPIStatus.success, null, response);
                }

                @Override
                public void onError(com.ralnevan.global.android.lang.Error error, JSONObject response) {
                    MLog.e(TAG, "getNumberOfDeviceAssociatedUsers request failure", error);
                    // The error path also forwards the server's JSON body, so the callback can
                    // inspect it.
                    callback.onComplete(SimpleAPIStatus.error, error, response);
                }
            });
        } catch(InvalidCredentialsConfigurationException e) {
            // A credentials configuration failure is reported here with a null response, so this
            // method never throws it.
            callback.onComplete(SimpleAPIStatus.error,
                    new com.ralnevan.global.android.lang.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e),
                    null);
        }
    }
}
