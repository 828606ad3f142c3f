/*
 * Lists CPI products and accepts a single offer, reporting each outcome through a callback with a
 * SimpleAPIStatus. getProducts first creates a SamsungDistribution instance asynchronously, then
 * hands it to getProductsJSON. getProductsJSON sends a GET to the CPI products URL and turns the
 * returned array into CPIProduct objects, filtering through that instance when
 * SamsungDistribution.isSamsung holds. acceptOffer sends a GET to the product's click URL, and
 * only once that succeeds does it start an ACTION_VIEW activity for the store URL. A configuration
 * failure while building the client is reported synchronously as INVALID_CONFIGURATION.
 */
package com.ralnevan.ww.android.social;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.us.android.data.CPIProduct;
import com.ralnevan.ww.android.SamsungDistribution;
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

public class CPIProducts {

    private static final String TAG = "CPIProducts";

    public static interface IGetProductsCallback {
        public void onComplete(SimpleAPIStatus status, Error error, List<CPIProduct> products);
    }

    /**
     * Gets the list of CPI products.
     */
    public static void getProducts(final IGetProductsCallback callback) {
        // Products are requested only from inside the createInstance completion, because the
        // filtering in getProductsJSON needs the new instance.
        SamsungDistribution.createInstance(RalnevanImpl.__private.getContext(), new SamsungDistribution.ICreateInstanceCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, java.lang.Error error,
                    SamsungDistribution newInstance) {
                getProductsJSON(newInstance, callback);
            }
        });
    }

    /**
     * samsungDistribution is only dereferenced when isSamsung is true, and then once for each
     * array element.
     */
    public static void getProductsJSON(final SamsungDistribution samsungDistribution, final IGetProductsCallback callback) {
        try {
            HttpRequest apiRequest = new HttpRequest();
            apiRequest.setMethod("GET");

            // newClient may throw InvalidCredentialsConfigurationException; that is caught at the
            // end and reported without any request being sent.
            RalnevanHttpClient client = RalnevanImpl.__private.newClientFactory().newClient(RalnevanHttpClient.OAUTH_V1);
            String baseUrl = Ralnevan.getInstance().getServerMode().getSocialServerUrl();
            String appKey = Ralnevan.getInstance().getAppKey();
            // The request path comes entirely from the base URL, built from the server mode's
            // social URL and the app key.
            client.setBaseURL(RalnevanRequestHelper.getCPIProductsUrl(baseUrl, appKey));

            client.sendRequest(apiRequest, new RalnevanJsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONArray response) {
                    // A single malformed element, such as one that is not an object or lacks
                    // "app_key" on the filtered path, discards the whole list. The caller then
                    // gets SERVER_UNEXPECTED_RESPONSE with null products.
                    try {
                        ArrayList<CPIProduct> products = new ArrayList<CPIProduct>();
                        int length = response.length();
                        // Example: with three elements where the second app_key is not
                        // distributed, the loop skips it and the callback receives two products in
                        // server order.
                        for (int i = 0; i < length; i++) {
                            JSONObject productData = response.getJSONObject(i);

                            // Filter out apps that are not available on Samsung Apps
                            if (SamsungDistribution.isSamsung(RalnevanImpl.__private.getContext())) {
                                String appKey = productData.getString("app_key");
                                if (!samsungDistribution.isDistributedOnSamsungApps(RalnevanImpl.__private.getContext(), appKey)) {
                                    continue;
                                }
                            }

                            CPIProduct product = new CPIProduct();
                            product.setFromJson(productData);
                            products.add(product);
                        }

                        // An empty array still counts as success, with an empty list.
                        callback.onComplete(SimpleAPIStatus.success, null, products);
                    } catch (JSONException e) {
                        MLog.e("RalnevanJsonHttpResponseHandler", "Error parsing response:", e);
                        callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e), null);
                    }
                }

                @Override
                public void onError(Error error, JSONObject data) {
                    callback.onComplete(SimpleAPIStatus.error, error, null);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            MLog.e(TAG, "Invalid config", e);
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_CONFIGURATION, e), null);
        }
    }

    public static interface IAcceptOfferCallback {
        public void onComplete(SimpleAPIStatus status, Error error);
    }

    /**
     * Requests the product's click URL, then opens the product's store page.
     */
    public static void acceptOffer(final CPIProduct product, final IAcceptOfferCallback callback) {
        try {
            // The store URL is read before the request and captured as final, so the handler can
            // use it after the click request returns.
            final String storeUrl = product.getStoreUrl();

            HttpRequest apiRequest = new HttpRequest();
            apiRequest.setMethod("GET");

            RalnevanHttpClient client = RalnevanImpl.__private.newClientFactory().newClient(RalnevanHttpClient.OAUTH_V1);
            String clickUrl = product.getClickUrl();
            // The click URL is used as the full request URL with no path added. The reply body is
            // never read, and only success or failure matters.
            client.setBaseURL(clickUrl);

            client.sendRequest(apiRequest, new RalnevanJsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    Context context = RalnevanImpl.__private.getContext();

                  //Get a Uri for the market
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // On SamsungDistribution devices the "id" query parameter of the store URL is
                    // passed to getSamsungAppsUrl. For example, a store URL ending "?id=x" yields
                    // a URL built from "x".
                    Uri uri = Uri.parse(storeUrl);
                    // Use Samsung Apps, if necessary.
                    if (SamsungDistribution.isSamsung(context)) {
                        uri = SamsungDistribution.getSamsungAppsUrl(context, uri.getQueryParameter("id"));
                    }
                    MLog.d("RalnevanJsonHttpResponseHandler", "Open game in market from CPI:" + uri.toString());

                    intent.setData(uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_NEW_TASK); // a new task from the application context
                    context.startActivity(intent);

                    // Success is reported only after startActivity returns, so the caller learns
                    // of it after the store page has been requested.
                    callback.onComplete(SimpleAPIStatus.success, null);
                }

                @Override
                public void onError(Error error, JSONObject data) {
                    // A failed click request opens nothing; the error goes straight to the caller.
                    callback.onComplete(SimpleAPIStatus.error, error);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            MLog.e(TAG, "Invalid config", e);
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_CONFIGURATION, e));
        }
    }

}
