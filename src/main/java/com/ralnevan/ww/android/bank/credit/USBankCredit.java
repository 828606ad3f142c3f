/*
 * Sends bank credit transactions to the bank server in two steps. createTransaction POSTs an item
 * purchase and yields a transaction id, then closeTrasaction PUTs that id with state=close. Both
 * build an OAUTH_V2 client from a factory keyed by the analytics' visit id and point it at the
 * bank URL, which comes from the app config's bank server and the app key. Each sends an
 * HttpRequest whose BankHttpResponseHandler turns the JSON reply into onSuccess when "success" is
 * true, or onFailure when it is false or unreadable. The handler's onError is passed straight to
 * onComplete.onError.
 */
package com.ralnevan.ww.android.bank.credit;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.network.BankHttpResponseHandler;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.RalnevanHttpClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.JsonEntity;
import com.ralnevan.ww.android.network.util.RalnevanRequestHelper;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class USBankCredit {
    private static String TAG = "USBankCredit";

    /**
     * onSuccess carries the transaction id, and onFailure carries the whole server reply so the
     * caller can inspect it. onError receives the Error that reached the handler's onError.
     */
    public interface OnProcessTransactionComplete {
        public void onSuccess(String transactionId);

        public void onError(Error error);

        public void onFailure(JSONObject response);
    }

    /**
     * Delegates to the full overload with retry set to false, which sends "retry": 0.
     */
    public static void createTransaction(String comment, String sku, int quantity, String receipt, IBankAnalyticsManager analytics, final OnProcessTransactionComplete onComplete) {
        USBankCredit.createTransaction(comment, sku, quantity, receipt, analytics, false, onComplete);
    }

    /**
     * Example body for comment "x", sku "gem", quantity 2:
     * {"comment":"x","item":{"sku":"gem","quantity":2},"receipt":…,"os":"Android","storvisitid":…,"retry":0}.
     * JSON and encoding exceptions are only logged and printed, so onComplete is not called for
     * them. An InvalidCredentialsConfigurationException becomes a RuntimeException.
     */
    public static void createTransaction(String comment, String sku, int quantity, String receipt, IBankAnalyticsManager analytics,  boolean retry, final OnProcessTransactionComplete onComplete) {
        MLog.v(TAG, "createTransaction");
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("comment", comment);

            JSONObject jsonItemParams = new JSONObject();
            jsonItemParams.put("sku", sku);
            jsonItemParams.put("quantity", quantity);
            jsonParams.put("item", jsonItemParams);
            jsonParams.put("receipt", receipt);
            jsonParams.put("os", "Android");
            jsonParams.put("storvisitid", analytics.getStorVisitId());
            // The boolean is sent as the integer 1 or 0, not as a JSON boolean.
            jsonParams.put("retry", retry ? 1 : 0);
            JsonEntity jsonEntity = new JsonEntity(jsonParams.toString());

            // newClient can throw InvalidCredentialsConfigurationException, which the last catch
            // below rethrows unchecked.
            RalnevanHttpClient httpClient = RalnevanImpl.__private.newClientFactory(analytics.getStorVisitId()).newClient(RalnevanHttpClient.OAUTH_V2);

            httpClient.setBaseURL(RalnevanRequestHelper.getBankUrl(
                    RalnevanImpl.__private.getAppConfig().getBankServer(),
                    Ralnevan.getInstance().getAppKey()
            ));

            HttpRequest request = new HttpRequest();
            request.setMethod("POST");
            request.setPath("bank/credit");
            request.setBody(jsonEntity);

            BankHttpResponseHandler handler = new BankHttpResponseHandler(httpClient, request) {
                @Override
                public void onSuccess(JSONObject response) {
                    MLog.v("RalnevanJsonHttpResponseHandler", "createTransaction onSuccess " + response.toString());

                    try {
                        // getBoolean throws JSONException when "success" is missing or not a
                        // boolean, and getString throws when "transaction_id" is missing. Both
                        // cases go to onFailure with the raw reply.
                        boolean success = response.getBoolean("success");
                        if (success) {
                            String transactionId = response.getString("transaction_id");
                            onComplete.onSuccess(transactionId);
                        } else {
                            onComplete.onFailure(response);
                        }
                    } catch (JSONException e) {
                        MLog.e("RalnevanJsonHttpResponseHandler", "createTransaction with exception", e);
                        onComplete.onFailure(response);
                    }
                }

                @Override
                public void onError(Error error, JSONObject response) {
                    MLog.v("RalnevanJsonHttpResponseHandler", "createTransaction with error " + error.toString());

                    onComplete.onError(error);
                }
            };

            // Outcomes reach onComplete only through the handler's overrides above, never from
            // this method directly.
            httpClient.sendRequest(request, handler);
        } catch (JSONException e) {
            MLog.v(TAG, "createTransaction exception:" + e);
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            MLog.v(TAG, "createTransaction exception:" + e);
            e.printStackTrace();
        } catch (InvalidCredentialsConfigurationException e) {
            MLog.v(TAG, "createTransaction exception:" + e);
            e.printStackTrace();
            throw new RuntimeException("Credentials are invalid");
        }
    }

    public static void closeTrasaction(final String transactionId, IBankAnalyticsManager analytics, final OnProcessTransactionComplete onComplete) {
        // Example: transactionId "abc" gives the path bank/credit/abc?state=close&os=Android. The
        // id is concatenated as given, and the query travels in the path.
        String apiMethod = "bank/credit/" + transactionId + "?state=close&os=Android";

        // The client is assigned inside the try so the checked
        // InvalidCredentialsConfigurationException is turned into a RuntimeException before the
        // client is used.
        RalnevanHttpClient httpClient = null;

        try {
            httpClient = RalnevanImpl.__private.newClientFactory(analytics.getStorVisitId()).newClient(RalnevanHttpClient.OAUTH_V2);
        } catch (InvalidCredentialsConfigurationException e) {
            MLog.v(TAG, "closeTrasaction exception:" + e);
            e.printStackTrace();
            throw new RuntimeException("Credentials are invalid");
        }

        httpClient.setBaseURL(RalnevanRequestHelper.getBankUrl(
                RalnevanImpl.__private.getAppConfig().getBankServer(),
                Ralnevan.getInstance().getAppKey()
        ));

        HttpRequest request = new HttpRequest();
        request.setMethod("PUT");
        request.setPath(apiMethod);

        BankHttpResponseHandler handler = new BankHttpResponseHandler(httpClient, request) {
            @Override
            public void onSuccess(JSONObject response) {
                // A successful response reaches onComplete.onSuccess or onFailure according to
                // its "success" value.
                MLog.v("RalnevanJsonHttpResponseHandler", "closeTransaction onSuccess ");

                try {
                    if (response.getBoolean("success")) {
                        // On success the callback receives the id this method was given, not one
                        // read from the reply.
                        onComplete.onSuccess(transactionId);
                    } else {
                        onComplete.onFailure(response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onComplete.onFailure(response);
                }
            }

            @Override
            public void onError(Error error, JSONObject response) {
                onComplete.onError(error);
            }
        };

        httpClient.sendRequest(request, handler);
    }
}
