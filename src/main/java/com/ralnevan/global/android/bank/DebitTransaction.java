/*
 * Wraps the bank debit REST endpoints. Each state change (open, closed, authorized, cancel) goes
 * through putToNextState, which sends a PUT to bank/debit/@app/<id>?state=<next>, parses the
 * response into a Transaction and reports through a callback. Instance methods add analytics
 * reporting and a dead flag: once an instance cancel fails, open, close and authorize on that
 * instance fail at once with BANK_ERROR_DEAD_TRANSACTION and send no request. Static helpers fetch
 * one transaction or the list of pending transaction ids, and the static cancel only logs its
 * outcome. A failure to build the client with credentials becomes BANK_ERROR_INVALID_CREDENTIALS
 * in each request method.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.network.BankHttpResponseHandler;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.RalnevanHttpClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.RalnevanRequestHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DebitTransaction {

    private final static String TAG = "DebitTransaction";
    /**
     * Set only when an instance cancel request reports an error; open, close and authorize check
     * it, but cancel does not.
     */
    protected boolean dead = false;
    protected IBankAnalyticsManager analytics;
    /**
     * Read by authorizeTransaction and the instance cancel; openTransaction and closeTransaction
     * take their own sku parameter, which shadows this field.
     */
    protected String sku;

    /**
     * Static method for cancelling a transaction; the outcome is only logged.
     */
    public static void cancelTransaction(final String transactionId) {
        // The callback only logs, so the caller learns nothing about the result.
        Debit.cancelTransaction(transactionId, new Debit.OnProcessTransactionComplete() {
                    public void onSuccess(Transaction txn) {
                        MLog.d(TAG, "cancelTransaction - cancel success");
                    }

                    public void onError(Error e) {
                        MLog.e(TAG, "cancelTransaction - cancel error", e);
                    }
                });
    }

    
    private static String getOSParam() {
        // Includes the leading '?', so callers append it directly; for example
        // getPendingTransactions requests "bank/debit?os=Android".
        return "?os=Android";       
    }
    
    
    /**
     * If this is the current active transaction, call this function
     * instead of the static version so we can update our state to ensure we don't try to reuse a dead transaction
     */
    public void cancelTransaction(final String transactionId, final Debit.OnProcessTransactionComplete onComplete) {
        // The catch covers only RuntimeExceptions thrown while the request is built or sent;
        // errors delivered later through the handler arrive in onError.
        try {
            putToNextState(transactionId, "cancel", new DebitImpl.OnTransactionStateChanged() {

                public void onSuccess(Transaction txn) {
                    DebitImpl.getAnalytics().reportCancelTransactionOk(transactionId, sku);
                    MLog.v(TAG, "cancelTransaction onSuccess " + txn.toJson());
                    onComplete.onSuccess(txn);
                }

                public void onError(Error e) {
                    MLog.e(TAG, "create - cancel error", e);
                    // Marks this instance dead, so later open, close or authorize calls fail
                    // without contacting the server.
                    dead = true;
                    DebitImpl.getAnalytics().reportCancelTransactionFail(transactionId, sku, e.getMessage());
                    onComplete.onError(e);
                }
            });
        } catch (RuntimeException e) {
            MLog.e(TAG, "create - cancel exception", e);
            DebitImpl.getAnalytics().reportCancelTransactionFail(transactionId, sku, e.getMessage());
            onComplete.onError(new Error(ErrorMap.BANK_ERROR_PROCESS_FAILURE, e));
        }

    }

    public static void getTransaction(final String transactionId, final Debit.OnProcessTransactionComplete onComplete) {
        MLog.d(TAG, "getTransaction - start");
        // For id "42" the path is
        // "bank/debit/@app/42?fields=id,items,comment,state,published,updated".
        final String apiMethod = "bank/debit/@app" + "/" + transactionId + "?fields=id,items,comment,state,published,updated";
        RalnevanHttpClient client;
        try {
            // The same setup is repeated in each request method: an OAUTH_V2 client whose base URL
            // comes from the configured bank server and the app key.
            client = RalnevanImpl.__private.newClientFactory().newClient(RalnevanHttpClient.OAUTH_V2);
            client.setBaseURL(RalnevanRequestHelper.getBankUrl(RalnevanImpl.__private.getAppConfig().getBankServer(),
                    Ralnevan.getInstance().getAppKey()));

            HttpRequest request = new HttpRequest();
            request.setMethod("GET");
            request.setPath(apiMethod);
            client.sendRequest(request, new BankHttpResponseHandler(client,request) {

                @Override
                public void onSuccess(JSONObject jsonTxn) {
                    MLog.d("RalnevanJsonHttpResponseHandler", "getTransaction - success");
                    Transaction txn = new Transaction();
                    try {
                        txn.setFromJson(jsonTxn);
                    } catch (JSONException e) {
                        MLog.e("RalnevanJsonHttpResponseHandler", e.getMessage(), e);
                        onComplete.onError(new Error(ErrorMap.INVALID_DATA, e));
                        // The return keeps onSuccess from also being called after a parse failure.
                        return;
                    }
                    onComplete.onSuccess(txn);
                }

                public void onError(Error error, JSONObject jsobj) {
                    MLog.e("RalnevanJsonHttpResponseHandler", "getTransaction - error", error);
                    onComplete.onError(error);
                }

            });
        } catch (InvalidCredentialsConfigurationException e) {
            // newClient can throw this while credentials are being configured; it is turned into a
            // callback error, so callers always hear through onComplete.
            MLog.e(TAG, "getTransaction exception:" + e, e);
            onComplete.onError(new Error(ErrorMap.BANK_ERROR_INVALID_CREDENTIALS, e));
        }

    }
    
    public static void getPendingTransactions(final Debit.OnGetTransactionIdsComplete onComplete) {
        final String apiMethod = "bank/debit" + getOSParam();
        MLog.d(TAG, "getPendingTransactions - start");

        RalnevanHttpClient client;
        try {
            client = RalnevanImpl.__private.newClientFactory().newClient(RalnevanHttpClient.OAUTH_V2);
            client.setBaseURL(RalnevanRequestHelper.getBankUrl(RalnevanImpl.__private.getAppConfig()
                    .getBankServer(), Ralnevan.getInstance().getAppKey()));

            HttpRequest request = new HttpRequest();
            request.setMethod("GET");
            request.setPath(apiMethod);
            client.sendRequest(request, new BankHttpResponseHandler(client, request) {

                @Override
                public void onSuccess(JSONObject jsobj) {
                    MLog.d("RalnevanJsonHttpResponseHandler", "getPendingTransactions - success");

                    // Each entry of the "transactions" array is turned into a string with
                    // optString and added to the list in server order.
                    JSONArray txn = jsobj.optJSONArray("transactions");
                    ArrayList<String> list = new ArrayList<String>();
                    for (int i = 0; i < txn.length(); i++) {
                        String transactionId = txn.optString(i);
                        list.add(transactionId);
                    }

                    onComplete.onSuccess(list);
                }

                public void onError(Error error, JSONObject jsobj) {

                    MLog.e("RalnevanJsonHttpResponseHandler", "getPendingTransactions - error",
                            error);
                    onComplete.onError(error);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            MLog.e(TAG, "getPendingTransactions exception:" + e, e);
            onComplete.onError(new Error(ErrorMap.BANK_ERROR_INVALID_CREDENTIALS, e));
        }
        
    }

    public void openTransaction(final String transactionId, final String sku, final Debit.OnProcessTransactionComplete onComplete) {
        try {
            MLog.d(TAG, "openTransaction - start");

            // A dead instance reports through its own analytics field; the other paths use
            // DebitImpl.getAnalytics().
            if (dead) {
                analytics.reportOpenTransactionFail(transactionId, sku, "Attempt to use dead transaction");
                onComplete.onError(new Error(ErrorMap.BANK_ERROR_DEAD_TRANSACTION));
            } else {
                // The target state string is sent exactly as written, here "open".
                putToNextState(transactionId, "open", new DebitImpl.OnTransactionStateChanged() {

                    public void onSuccess(Transaction txn) {
                        MLog.v(TAG, "openTransaction onSuccess " + txn.toJson());

                        // analytics
                        DebitImpl.getAnalytics().reportOpenTransactionOk(transactionId, sku);

                        // finish callback
                        onComplete.onSuccess(txn);

                    }

                    public void onError(Error e) {
                        MLog.e(TAG, "openTransaction - error", e);
                        // analytics
                        DebitImpl.getAnalytics().reportOpenTransactionFail(transactionId, sku, e.getMessage());

                        // finish callback
                        onComplete.onError(e);
                    }
                });
            }

        } catch (RuntimeException e) {
            MLog.e(TAG, "openTransaction - exception", e);
            DebitImpl.getAnalytics().reportOpenTransactionFail(transactionId, sku, e.getMessage());
            onComplete.onError(new Error(ErrorMap.BANK_ERROR_PROCESS_FAILURE, e));
        }
    }

    public void closeTransaction(final String transactionId, final String sku, final Debit.OnProcessTransactionComplete onComplete) {
        try {
            MLog.d(TAG, "closeTransaction - start");
            if (dead) {
                analytics.reportCloseTransactionFail(transactionId, sku, "Attempt to use dead transaction");
                onComplete.onError(new Error(ErrorMap.BANK_ERROR_DEAD_TRANSACTION));
            } else {
                // Note that the target state string here is "closed", while the other steps send
                // "open", "authorized" and "cancel".
                putToNextState(transactionId, "closed", new DebitImpl.OnTransactionStateChanged() {

                    public void onSuccess(Transaction txn) {
                        MLog.v(TAG, "closeTransaction onSuccess " + txn.toJson());

                        // analytics
                        DebitImpl.getAnalytics().reportCloseTransactionOk(transactionId, sku);

                        // The balance change is broadcast only after a successful close, and
                        // before the caller's callback runs.
                        Balance.broadcastBalanceChange();

                        onComplete.onSuccess(txn);
                    }

                    public void onError(Error e) {
                        MLog.e(TAG, "closeTransaction - error", e);

                        // analytics
                        DebitImpl.getAnalytics().reportCloseTransactionFail(transactionId, sku, e.getMessage());

                        onComplete.onError(e);
                    }
                });
            }
        } catch (RuntimeException e) {
            MLog.e(TAG, "closeTransaction - exception", e);

            // analytics
            DebitImpl.getAnalytics().reportCloseTransactionFail(transactionId, sku, e.getMessage());
            onComplete.onError(new Error(ErrorMap.BANK_ERROR_PROCESS_FAILURE, e));
        }
    }

    public void authorizeTransaction(final String transactionId, final Debit.OnProcessTransactionComplete onComplete) {
        try {
            MLog.d(TAG, "authorizeTransaction - start");

            if (dead) {
                // Uses the sku field, because this method takes no sku parameter.
                analytics.reportAuthorizeTransactionFail(transactionId, sku,
                        "Attempt to use dead transaction");
                onComplete.onError(new Error(ErrorMap.BANK_ERROR_DEAD_TRANSACTION));
            } else {
                putToNextState(transactionId, "authorized", new DebitImpl.OnTransactionStateChanged() {

                    public void onSuccess(Transaction txn) {
                        MLog.v(TAG, "authorizeTransaction onSuccess " + txn.toJson());

                        // analytics
                        DebitImpl.getAnalytics().reportAuthorizeTransactionOk(transactionId, sku);

                        // finish callback
                        onComplete.onSuccess(txn);
                    }

                    public void onError(Error e) {
                        // analytics
                        DebitImpl.getAnalytics().reportAuthorizeTransactionFail(transactionId, sku,
                                "Exception: " + e.getMessage());

                        MLog.e(TAG, "authorizeTransaction - error", e);

                        // finish callback
                        onComplete.onError(e);
                    }
                });
            }
        } catch (RuntimeException e) {
            MLog.e(TAG, "authorizeTransaction - exception", e);
            e.printStackTrace();

            // analytics
            DebitImpl.getAnalytics().reportAuthorizeTransactionFail(transactionId, sku,
                    "Exception: " + e.getMessage());

            onComplete.onError(new Error(ErrorMap.BANK_ERROR_PROCESS_FAILURE, e));
        }
    }

    private static void putToNextState(final String transactionId, final String nextState,
            final DebitImpl.OnTransactionStateChanged onComplete) {
        // For id "42" and nextState "authorized" the path is
        // "bank/debit/@app/42?state=authorized".
        final String apiMethod = "bank/debit/@app" + "/" + transactionId + "?state=" + nextState;
        RalnevanHttpClient client;
        try {
            client = RalnevanImpl.__private.newClientFactory().newClient(RalnevanHttpClient.OAUTH_V2);
            client.setBaseURL(RalnevanRequestHelper.getBankUrl(RalnevanImpl.__private.getAppConfig()
                    .getBankServer(), Ralnevan.getInstance().getAppKey()));

            HttpRequest request = new HttpRequest();
            request.setMethod("PUT");
            request.setPath(apiMethod);
            client.sendRequest(request, new BankHttpResponseHandler(client, request) {

                public void onSuccess(JSONObject response) {
                    // The response may be null; the log then shows "<no response>" instead of the
                    // body.
                    MLog.v("RalnevanJsonHttpResponseHandler", "putToNextState onSuccess "
                            + (response == null ? "<no response>" : response.toString()));
                    Transaction txn = new Transaction();
                    try {
                        //Parse and send the new transaction object to the callback
                        txn.setFromJson(response);
                        // The caller is told of success only after the response has parsed into
                        // the Transaction.
                        onComplete.onSuccess(txn);
                    } catch (JSONException e) {
                        MLog.e("RalnevanJsonHttpResponseHandler","Parse error", e);
                        onComplete.onError(new Error(ErrorMap.INVALID_DATA, e));
                    }
                }

                public void onError(Error error, JSONObject response) {
                    MLog.e("RalnevanJsonHttpResponseHandler", "putToNextState error "
                            + (response == null ? "<no response>" : response.toString()), error);
                    onComplete.onError(error);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            MLog.e(TAG, "putToNextState exception:" + e, e);
            onComplete.onError(new Error(ErrorMap.BANK_ERROR_INVALID_CREDENTIALS, e));
        }
    }

}
