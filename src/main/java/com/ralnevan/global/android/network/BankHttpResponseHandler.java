/*
 * Maps a failed JSON HTTP request to onError, with one automatic retry after re-login. The handler
 * keeps the client and request it was built with. When the failure body is JSON whose error field
 * is 401, it asks RalnevanImpl to reestablish the session, installs the new OAuth2 token on the
 * client, and resends the same request. The resend uses a forwarding handler that routes every
 * outcome back to this instance. The retried flag, shared across that round trip, allows at most
 * one such retry per handler.
 */
package com.ralnevan.global.android.network;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.RalnevanHttpClient;
import com.ralnevan.ww.android.network.RalnevanJsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BankHttpResponseHandler extends
        RalnevanJsonHttpResponseHandler {
    private RalnevanHttpClient client;
    private HttpRequest request;
    private boolean retried;

    public BankHttpResponseHandler(RalnevanHttpClient client, HttpRequest request) {
        super();
        this.client = client;
        this.request = request;
    }

    @Override
    public void onFailure(Throwable error, String content) {
        // A null body is treated as no response at all and mapped to NETWORK_UNAVAILABLE, with the
        // throwable as cause.
        if (content == null) {
            error.printStackTrace();
            onError(
                    new Error(ErrorMap.NETWORK_UNAVAILABLE, error),
                    null);
        } else {
            try {
                JSONObject response = new JSONObject(content);
                // getInt throws JSONException when the error field is missing or not numeric,
                // which lands in the SERVER_UNEXPECTED_RESPONSE catch below.
                if (response.getInt("error") == 401 && !retried) {
                    // Set before the asynchronous re-login starts, so a 401 arriving back through
                    // the forwarding handler takes the else branch.
                    retried = true;
                    RalnevanImpl
                            .getInstance()
                            .tryReestablishSession(
                            new RalnevanImpl.ILoginWithExistingSessionCallback() {

                                @Override
                                public void onSuccess(Credentials credentials) {
                                    // The token is replaced on the shared client before the resend
                                    // is issued.
                                    client.setOAuth2Token(credentials
                                            .getOAuth2Token());
                                    client.sendRequest(
                                            request,
                                            new RalnevanJsonHttpResponseHandler() {

                                                @Override
                                                public void onSuccess(
                                                        JSONObject response) {
                                                    // A successful retry is delivered to this handler's
                                                    // onSuccess, so the caller sees a single outcome.
                                                    BankHttpResponseHandler.this
                                                            .onSuccess(response);
                                                }

                                                @Override
                                                public void onFailure(
                                                        Throwable error,
                                                        String content) {
                                                    // Failures of the retried request come back through
                                                    // this onFailure; another 401 is reported as an
                                                    // error instead of being retried again.
                                                    BankHttpResponseHandler.this
                                                            .onFailure(
                                                            error,
                                                            content);
                                                }

                                                @Override
                                                public void onError(
                                                        Error error,
                                                        JSONObject response) {
                                                    BankHttpResponseHandler.this
                                                            .onError(
                                                            error,
                                                            response);
                                                }

                                            });
                                }

                                @Override
                                public void onFailer() {
                                    // If the session cannot be reestablished, the 401 is reported
                                    // as NO_AUTH_TOKEN rather than as a server error.
                                    BankHttpResponseHandler.this.onError(
                                            new Error(ErrorMap.NO_AUTH_TOKEN),
                                            null);
                                }

                            });
                } else {
                    // Any other error code, or a second 401, is reported with the raw body and the
                    // parsed response.
                    onError(new ServerError(0, content, error),
                            response);
                }
            } catch (JSONException e) {
                MLog.e(BankHttpResponseHandler.class.getSimpleName(),
                        e.getLocalizedMessage(), e);
                onError(
                        new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e),
                        null);
            } catch (InvalidCredentialsConfigurationException e) {
                // Raised from the tryReestablishSession call; like a parse failure, it is logged
                // and reported as SERVER_UNEXPECTED_RESPONSE.
                MLog.e(BankHttpResponseHandler.class.getSimpleName(),
                        e.getLocalizedMessage(), e);
                onError(
                        new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e),
                        null);
            }
        }
    }
}
