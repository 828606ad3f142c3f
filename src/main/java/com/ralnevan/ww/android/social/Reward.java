/*
 * Calls two rewards endpoints on the boot server: listing active campaigns and redeeming a code.
 * Each call builds an OAuth v1 client from the shared factory, using a base URL made from the boot
 * server and app key. It sends one request and reports through a callback, with configuration
 * failures mapped to MISSING_DATA. Redemption chains a second lookup of the inviter through
 * People.getUser before completing. The class also implements TunnelTransmittable, and it
 * serializes as an empty object.
 */
package com.ralnevan.ww.android.social;

import android.net.Uri;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.data.TunnelTransmittable;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.data.util.TunnelTransmittableUtil;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.us.android.data.RewardCampaign;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.RalnevanHttpClient;
import com.ralnevan.ww.android.network.RalnevanJsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.RalnevanRequestHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@PublicAPI
public class Reward implements TunnelTransmittable {
    private static final String TAG = "Reward";
    @PublicAPI
    public interface IGetActiveCampaignsCallback {
        public void onComplete(SimpleAPIStatus status, Error error, List<RewardCampaign> campaigns);
    }

    /**
     * The campaign list arrives as a JSON array. Each element becomes one RewardCampaign, kept in
     * server order.
     */
    public static void getActiveCampaigns(final IGetActiveCampaignsCallback callback) {
        try {
            RalnevanHttpClient client = RalnevanImpl.__private.newClientFactory().newClient(RalnevanHttpClient.OAUTH_V1);
            String baseUrl = RalnevanImpl.__private.getAppConfig().getBootServer();
            String appKey = Ralnevan.getInstance().getAppKey();
            client.setBaseURL(RalnevanRequestHelper.getUrl(baseUrl, appKey));

            HttpRequest apiRequest = new HttpRequest();
            apiRequest.setMethod("GET");
            apiRequest.setPath("rewards/campaigns");

            client.sendRequest(apiRequest, new RalnevanJsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONArray response) {
                    MLog.v("RalnevanJsonHttpResponseHandler", "onSuccess Called with response: " + response.toString());

                    // An empty array is reported as an error (NO_ACTIVE_CAMPAIGNS) rather than as
                    // success with an empty list.
                    if (response.length() == 0) {
                        callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.NO_ACTIVE_CAMPAIGNS), null);
                        return;
                    }

                    List<RewardCampaign> activeCampaigns = new ArrayList<RewardCampaign>();
                    try {
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject jsonResponse = response.getJSONObject(i);
                            // The server's "id" is copied into the element under the UID field key
                            // before setFromJson, so the campaign reads its uid from there. This
                            // mutates the response element in place.
                            jsonResponse.put(RewardCampaign.Field.UID.getKey(), jsonResponse.getString("id"));

                            RewardCampaign campaign = new RewardCampaign();
                            campaign.setFromJson(jsonResponse);
                            activeCampaigns.add(campaign);
                        }
                    } catch (JSONException e) {
                        // On malformed JSON the exception propagates out of onSuccess, and this
                        // callback is not invoked for that response.
                        throw new RuntimeException(
                                "Received a JSONException while getting active campaigns", e);
                    }

                    callback.onComplete(SimpleAPIStatus.success, null, activeCampaigns);
                }

                @Override
                public void onError(Error error, JSONObject response) {
                    MLog.e("RalnevanJsonHttpResponseHandler", "onError Called with response: " + response.toString(), error);
                    callback.onComplete(SimpleAPIStatus.error, error, null);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            // Unlike CPIProducts, a client configuration failure here is reported as MISSING_DATA.
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA, e), null);
            return;
        }
    }

    @PublicAPI
    public interface IRedeemRewardCodeCallback {
        public void onComplete(SimpleAPIStatus status, Error error, User inviter, int redemptions, String payload);
    }

    public static void redeemRewardCode(String code, final IRedeemRewardCodeCallback callback) {
        // Only the empty string is rejected up front, with INVALID_DATA and no network call. A
        // null code throws NullPointerException from equals.
        if (code.equals("")) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA), null, 0, null);
            return;
        }

        try {
            RalnevanHttpClient client = RalnevanImpl.__private.newClientFactory().newClient(RalnevanHttpClient.OAUTH_V1);
            String baseUrl = RalnevanImpl.__private.getAppConfig().getBootServer();
            String appKey = Ralnevan.getInstance().getAppKey();
            client.setBaseURL(RalnevanRequestHelper.getUrl(baseUrl, appKey));

            HttpRequest apiRequest = new HttpRequest();
            apiRequest.setMethod("POST");
            // The code is encoded as a single path segment.
            apiRequest.setPath("rewards/codes/redeem/" + Uri.encode(code));

            client.sendRequest(apiRequest, new RalnevanJsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        // The reply must hold an "inviter" object with an "id"; otherwise the
                        // JSONException branch below is taken and the callback is not called.
                        final JSONObject inviter = response.getJSONObject("inviter");

                        // The caller's callback fires only from inside this nested lookup, so it
                        // completes after two round trips.
                        People.getUser(inviter.getString("id"), new People.IGetUserCallback() {
                            @Override
                            public void onComplete(SimpleAPIStatus status, Error error, User user) {
                                // Either an error status or a non-null error counts as failure.
                                // The inviter, redemption count and payload are then zero or null.
                                if (status == SimpleAPIStatus.error || error != null) {
                                    callback.onComplete(SimpleAPIStatus.error, error, null, 0, null);
                                } else {
                                    try {
                                        // "redemptions" comes from the inviter object and
                                        // "payload" from the top-level reply. If either is
                                        // missing, the exception is thrown after the user was
                                        // already fetched.
                                        callback.onComplete(SimpleAPIStatus.success, null, user, inviter.getInt("redemptions"), response.getString("payload"));
                                    } catch (JSONException e) {
                                        MLog.e("RalnevanJsonHttpResponseHandler", "Caught JSONException", e);
                                        throw new RuntimeException(e);
                                    }
                                }
                            }
                        });
                    } catch (JSONException e) {
                        MLog.e("RalnevanJsonHttpResponseHandler", "Caught JSONException", e);
                        throw new RuntimeException(e);
                    }
                }

                @Override
                public void onError(Error error, JSONObject content) {
                    MLog.e("RalnevanJsonHttpResponseHandler", "onError called with content: " + content, error);
                    // On failure the count is 0 and the user and payload are null, matching the
                    // other error paths.
                    callback.onComplete(SimpleAPIStatus.error, error, null, 0, null);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA, e), null, 0, null);
            return;
        }
    }

    /**
     * The tunnel string is built from TAG and an empty object, so every Reward serializes
     * identically.
     */
    @Override
    public String toJsonStringForTunnel() {
        // Reward has no member data, so an empty object is tunneled
        return TunnelTransmittableUtil.generateStringForTunnel(
                TAG, new JSONObject());
    }

    @Override
    public void updateWithJsonObjectFromTunnel(JSONObject jsonObject) {
        // TODO Implement
        MLog.e(TAG, "Called updateWithJsonObjectFromTunnel but hasn't been implemented");
    }
}
