/*
 * Fetches the user's bank balance from the bank server and delivers it through callbacks; two
 * consumers build on that fetch. get builds an OAuth v2 client and a GET request, then parses
 * balance, currency and icon URL from the JSON reply, reporting parse failures as an unexpected
 * server response. broadcastBalanceChange turns the result into a local broadcast, while
 * getCurrentBalanceDetails passes it to a renderer that draws the number as a PNG whose height is
 * the requested text size. No state is kept between calls; each result reaches the caller only
 * through its callback.
 */
package com.ralnevan.global.android.bank;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.network.BankHttpResponseHandler;
import com.ralnevan.global.android.util.Base64;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.RalnevanHttpClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.RalnevanRequestHelper;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

@PrivateAPI
public class Balance {
    private static String TAG = "Balance";

    public static final String BALANCE_CHANGE_BROADCAST = "BalanceMightBeUpdated";
    public static final String BALANCE_CHANGE_KEY = "balance";

    public static final String CURRENCY_NAME = "MobaCoin";

    public interface OnGetBalanceComplete {
        public void onSuccess(int balance, String currency, String currencyIconURL);
        public void onError(Error error);
    }

    /**
     * Same fetch without an analytics manager, so no visit id is passed to the client factory.
     */
    public static void get(final OnGetBalanceComplete onComplete) {
        get(null, onComplete);
    }

    /**
     * A credential setup failure is reported synchronously as UNAUTHORIZED before any request is
     * built; otherwise the result arrives later through the response handler.
     */
    public static void get(IBankAnalyticsManager analyticsManager, final OnGetBalanceComplete onComplete) {
        final String apiMethod;
        final RalnevanHttpClient client;
        try {
            apiMethod = "bank/balance?os=Android";

            // The visit id is optional and stays null when no manager is given.
            String analyticsId = analyticsManager == null ? null : analyticsManager.getStorVisitId();

            client = RalnevanImpl.getInstance().newClientFactory(analyticsId).newClient(RalnevanHttpClient.OAUTH_V2);

        } catch (InvalidCredentialsConfigurationException e) {
            MLog.e(TAG, "Balance.get() exception:", e);
            onComplete.onError(new Error(ErrorMap.UNAUTHORIZED));
            return;
        }

        // The base URL is derived from the bank server and the app key in the app config.
        client.setBaseURL(RalnevanRequestHelper.getBankUrl(
                RalnevanImpl.getInstance().getAppConfig().getBankServer(),
                RalnevanImpl.getInstance().getAppConfig().getAppKey()));
        final HttpRequest request = new HttpRequest();
        request.setMethod("GET");
        request.setPath(apiMethod);

        client.sendRequest(request, new BankHttpResponseHandler(client, request) {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    boolean success = response.getBoolean("success");
                    if (success) {
                        // The balance is read as a double and cast, which truncates toward zero,
                        // so 12.9 becomes 12.
                        int balance = (int) response.getDouble("balance");
                        String currency = response.getString("currency");
                        String currencyIconURL = response.getString("currency_icon");
                        onComplete.onSuccess(balance, currency, currencyIconURL);
                    }
                } catch (JSONException e) {
                    MLog.e("RalnevanJsonHttpResponseHandler", e.getMessage(), e);
                    // A missing key such as currency_icon, or a success value that is not a
                    // boolean, throws JSONException and ends up here.
                    onComplete.onError( new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE) );
                }
            }

            @Override
            public void onError(Error error, JSONObject response) {
                onComplete.onError(error);
            }
        });
    }

    /**
     * Reads the balance again and sends it to the bank screen as the local broadcast
     * BALANCE_CHANGE_BROADCAST with BALANCE_CHANGE_KEY (-1 when it can't be read).
     */
    public static void broadcastBalanceChange() {
        broadcastBalanceChange(null);
    }

    public static void broadcastBalanceChange(IBankAnalyticsManager analyticsManager) {
        get(analyticsManager, new OnGetBalanceComplete() {
            public void onSuccess(int balance, String currency, String currencyIconURL) {
                sendBalanceChange(balance);
            }

            public void onError(Error error) {
                // Every error becomes -1, so receivers cannot tell one failure kind from another.
                sendBalanceChange(-1);
            }
        });
    }

    private static void sendBalanceChange(int balance) {
        Intent intent = new Intent(BALANCE_CHANGE_BROADCAST);
        intent.putExtra(BALANCE_CHANGE_KEY, balance);
        // LocalBroadcastManager delivers only to receivers registered through it within this
        // process.
        LocalBroadcastManager.getInstance(RalnevanImpl.__private.getContext()).sendBroadcast(intent);
    }

    @PrivateAPI
    public interface IGetCurrentBalanceDetailsCallback {
        /**
         * width is the pixel width of the rendered image: 0 when the fetch failed, -1 when no
         * image was drawn.
         */
        public void onComplete(SimpleAPIStatus status, Error error, int width, String currency, String currencyIconURL, String data);
    }

    /**
     * height is used both as the text size in pixels and as the bitmap height.
     */
    public static void getCurrentBalanceDetails(final int height, final IGetCurrentBalanceDetailsCallback callback) {

        get(new OnGetBalanceComplete() {

            @Override
            public void onSuccess(int balance, String currency, String currencyIconURL) {
                _getCurrentBalanceDetails(height, balance, currency, currencyIconURL, callback);
            }

            @Override
            public void onError(Error error) {
                callback.onComplete(SimpleAPIStatus.error, error, 0, null, null, null);
            }
        });
    }

    // Renders the balance as white text into a PNG and passes it on as a base64 data URI.
    private static void _getCurrentBalanceDetails(final int height, final int balance, final String currency, final String currencyIconURL, final IGetCurrentBalanceDetailsCallback callback) {

        // Without a positive height, currency or icon URL, no image is drawn; the status is still
        // success, with width -1 and null data.
        if (height <= 0 || currency == null || currencyIconURL == null) {
            callback.onComplete(SimpleAPIStatus.success, null, -1, currency, currencyIconURL, null);
            return;
        }

        Paint p = new Paint();
        p.setColor(Color.WHITE);
        p.setTextAlign(Paint.Align.LEFT);
        p.setTextSize(height);

        String balanceString = Integer.toString(balance);
        // The measured text width is rounded to the nearest pixel, so 37.6 becomes 38.
        int width = (int)(p.measureText(balanceString) + 0.5f);
        Bitmap balanceBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);

        Canvas c = new Canvas(balanceBitmap);
        // The baseline is set so the glyphs sit centred vertically; ascent is negative, so with
        // height 40, ascent -30 and descent 8 the y is 20 - (-22)/2 = 31. The height is halved
        // with integer division, so 41 gives 20.
        c.drawText(balanceString, 0f, balanceBitmap.getHeight() / 2 - (p.ascent() + p.descent()) / 2f, p);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        balanceBitmap.compress(CompressFormat.PNG, 100, baos);
        String data = "data:image/png;base64," + Base64.encodeToString(baos.toByteArray(), 0);

        callback.onComplete(SimpleAPIStatus.success, null, width, currency, currencyIconURL, data);
    }
}
