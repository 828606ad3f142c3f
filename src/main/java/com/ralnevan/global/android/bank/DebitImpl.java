/*
 * Implements the debit operations in two ways. Creating or continuing a transaction opens
 * DebitTransactionActivity and waits for its result on a local broadcast. Fetching a transaction,
 * or moving it to the cancel, close or open state, calls the bank REST API through an OAuth v2
 * client. Loading the class builds one instance and hands it to Debit.setDebitImpl. Cancel, close
 * and open all go through updateTransaction, which sends a PUT with the target state, and the
 * public wrappers only map its result to their callback types.
 */
package com.ralnevan.global.android.bank;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.network.BankHttpResponseHandler;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.RalnevanHttpClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.RalnevanRequestHelper;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Debit implementation that uses the debit confirm screen and the bank REST API. Every public
 * method reports its outcome only through its callback.
 */
public final class DebitImpl implements IDebitImpl {
    private static final String TAG = "DebitImpl";

    /**
     * The native debit transactions created so far, by server id.
     */
    static final HashMap<String, DebitTransaction> transactions = new HashMap<String, DebitTransaction>();

    /**
     * Shared by all instances; it stays null until the first getAnalytics call creates it.
     */
    private static IBankAnalyticsManager analytics = null;

    static {
        // Class initialization is what installs the implementation, so Debit's calls reach this
        // code only once DebitImpl has been loaded.
        final IDebitImpl impl = new DebitImpl();
        Debit.setDebitImpl(impl);
    }

    /**
     * On the first call this builds a manager with the two-boolean factory overload, passing false
     * for both persist and _replay, and calls start on it. Every later call returns that same
     * started instance.
     */
    public static IBankAnalyticsManager getAnalytics() {
        if (DebitImpl.analytics == null) {
            DebitImpl.analytics = BankAnalyticsManagerFactory.getDefaultFactory().newManager(false, false);
            DebitImpl.analytics.start();
        }
        return DebitImpl.analytics;
    }

    /**
     * A null itemData reports COMMON_APIMETHOD_INVALID_ARGUMENT without opening the confirm screen.
     * Quantity and comment are passed on unchecked.
     */
    @Override
    public void createTransactionForItem(
            final Activity activity,
            final ItemData itemData,
            final int quantity,
            final String comment,
            final Debit.ICreateTransactionForItemCallback onComplete) {
        if (itemData == null) {
            onComplete.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), null);
        } else {
            // A null transactionId makes the confirm screen start a new transaction.
            authorizeTransaction(activity, itemData, quantity, comment, null, new OnAuthorizeTransactionComplete() {
                @Override
                public void onSuccess(Transaction transaction) {
                    // The transaction here is the one parsed from the screen's JSON result.
                    onComplete.onComplete(CancelableAPIStatus.success, null, transaction);
                }

                @Override
                public void onCancel() {
                    onComplete.onComplete(CancelableAPIStatus.cancel, null, null);
                }

                // Receives either the screen's own Error or INVALID_DATA when the screen's
                // transaction JSON could not be parsed.
                public void onError(Error error) {
                    onComplete.onComplete(CancelableAPIStatus.error, error, null);
                }

            });
        }
    }

    /**
     * Every missing piece (the transaction, its id, its items, the first item, or that item's
     * ItemData) ends in COMMON_APIMETHOD_INVALID_ARGUMENT with a null transaction, and no confirm screen
     * opens.
     */
    @Override
    public void continueTransaction(final Activity activity, final Transaction transaction, final Debit.IContinueTransactionCallback onContinueTransactionComplete) {
        // Each failed check reports through the callback and returns without any further work, so
        // the checks run in order from the outer object to the inner ItemData.
        if (transaction == null) {
            onContinueTransactionComplete.onComplete(CancelableAPIStatus.error,
                    new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), null);
        }
        else {
            String transactionId = transaction.getId();
            // An empty id is treated the same as null, matching authorizeTransaction, which would
            // otherwise start a new transaction instead of continuing this one.
            if (transactionId == null || "".equals(transactionId)) {
                onContinueTransactionComplete.onComplete(CancelableAPIStatus.error,
                        new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), null);
            } else {
                // The comment may be null and is passed on unchecked.
                String comment = transaction.getComment();
                List<BillingItem> items = transaction.getItems();
                if (items == null || items.size() == 0) {
                    onContinueTransactionComplete.onComplete(CancelableAPIStatus.error,
                            new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), null);
                } else {
                    // Only the first item is used. A transaction with two billing items continues
                    // with the first item's data and quantity, and the second item is ignored.
                    BillingItem billingItem = items.get(0);
                    if (billingItem == null) {
                        onContinueTransactionComplete.onComplete(CancelableAPIStatus.error,
                                new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), null);
                    } else {
                        ItemData itemData = billingItem.getItem();
                        if (itemData == null) {
                            onContinueTransactionComplete.onComplete(CancelableAPIStatus.error,
                                    new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), null);
                        } else {
                            // Because transactionId is non-empty here, authorizeTransaction puts
                            // only the id into the intent. The item, quantity and comment are
                            // validated but not sent.
                            int quantity = billingItem.getQuantity();
                            // Passing the existing id makes the confirm screen continue that
                            // transaction instead of creating a new one.
                            authorizeTransaction(activity, itemData, quantity, comment, transactionId, new OnAuthorizeTransactionComplete() {
                                @Override
                                public void onSuccess(Transaction transaction) {
                                    onContinueTransactionComplete.onComplete(CancelableAPIStatus.success, null, transaction);
                                }

                                @Override
                                public void onCancel() {
                                    onContinueTransactionComplete.onComplete(CancelableAPIStatus.cancel, null, null);
                                }

                                public void onError(Error error) {
                                    onContinueTransactionComplete.onComplete(CancelableAPIStatus.error, error, null);
                                }
                            });
                        }
                    }
                }
            }
        }

    }

    /**
     * Opens the debit confirm screen (DebitTransactionActivity) for the item, or for the existing
     * transaction when transactionId is given, and reports the result it broadcasts.
     */
    public void authorizeTransaction(Activity activity, final ItemData itemData, final int quantity, final String comment, final String transactionId, final OnAuthorizeTransactionComplete callback) {
        // One receiver per call; it leaves after the screen's one result.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregistering first means this callback fires at most once, even if more
                // "transactionActivityComplete" broadcasts follow.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                // The screen sends the Result as its ordinal. If the "result" extra is missing, it
                // maps to ordinal 0, the first declared Result constant.
                DebitTransactionActivity.Result result = DebitTransactionActivity.Result.values()[intent.getIntExtra("result", 0)];
                if (result == DebitTransactionActivity.Result.CANCEL) {
                    callback.onCancel();
                } else if (result == DebitTransactionActivity.Result.ERROR) {
                    // The screen's Error object is read back from the intent extras and cast.
                    callback.onError((Error) intent.getExtras().get("error"));
                } else {
                    // Any result other than CANCEL or ERROR is treated as success, and the
                    // transaction comes back as a JSON string in the "transaction" extra.
                    Transaction transaction = new Transaction();
                    try {
                        transaction.setFromJson(new JSONObject(intent.getStringExtra("transaction")));
                    } catch (JSONException e) {
                        callback.onError(new Error(ErrorMap.INVALID_DATA, e));
                        // Returning here keeps onSuccess from also being called after the parse
                        // error has been reported.
                        return;
                    }
                    callback.onSuccess(transaction);
                }
            }
        }, new IntentFilter("transactionActivityComplete"));

        // The receiver is registered before the activity starts, so it is already listening when
        // the screen broadcasts its result.
        Intent intent = new Intent(activity, DebitTransactionActivity.class);
        // Both null and "" count as no transaction id: the screen then creates a new one.
        if (transactionId != null && !"".equals(transactionId)) {
            intent.putExtra("transactionId", transactionId);
        } else {
            // For a new transaction the item and quantity travel as one BillingItem extra.
            // Intent.putExtra needs that type to be Parcelable or Serializable.
            BillingItem bi = new BillingItem();
            bi.setItem(itemData);
            bi.setQuantity(quantity);
            intent.putExtra("item", bi);
            intent.putExtra("comment", comment);
        }
        activity.startActivity(intent);
    }

    /**
     * Validates the id, builds a GET path that asks for a fixed field list, and parses the JSON
     * reply into a new Transaction. An empty or null id, a credentials failure, an HTTP error and
     * a parse error each report status error with a null transaction.
     */
    public void getTransaction(final String transactionId, final Debit.IGetTransactionCallback callback) {
        if (transactionId == null || "".equals(transactionId)) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), null);
        } else {

            MLog.d(TAG, "getTransaction - start");

            // For an id of "abc" the path is
            // "bank/debit/@app/abc?fields=id,items,comment,state,published,updated", which is
            // resolved against the base URL set below.
            final String apiMethod = "bank/debit/" + "@app" + "/" + transactionId + "?fields=id,items,comment,state,published,updated";

            RalnevanHttpClient client;
            HttpRequest req;
            try {
                // If the client cannot be built from the configured credentials, the call reports
                // BANK_ERROR_INVALID_CREDENTIALS and returns, so no request is sent.
                client = RalnevanImpl.getInstance().newClientFactory().newClient(RalnevanHttpClient.OAUTH_V2);
            } catch (InvalidCredentialsConfigurationException e) {
                MLog.e(TAG, "getTransaction exception:" + e, e);
                callback.onComplete(SimpleAPIStatus.error,
                        new Error(ErrorMap.BANK_ERROR_INVALID_CREDENTIALS, e), null);
                return;
            }
            String bankServer = RalnevanImpl.getInstance().getAppConfig().getBankServer();
            // The base URL is derived from the app config's bank server and the app key.
            String baseUrl = RalnevanRequestHelper.getBankUrl(bankServer, Ralnevan.getInstance().getAppKey());
            client.setBaseURL(baseUrl);

            req = new HttpRequest();
            req.setMethod("GET");
            req.setPath(apiMethod);

            client.sendRequest(req, new BankHttpResponseHandler(client, req) {
                @Override
                public void onSuccess(JSONObject jsonTransaction) {
                    MLog.d("RalnevanJsonHttpResponseHandler", "getTransaction - success");
                    Transaction transaction = new Transaction();
                    try {
                        transaction.setFromJson(jsonTransaction);
                    } catch (JSONException e) {
                        MLog.e("RalnevanJsonHttpResponseHandler", e.getMessage(), e);
                        callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA, e), null);
                        // Returning here keeps the success callback from also firing.
                        return;
                    }
                    callback.onComplete(SimpleAPIStatus.success, null, transaction);
                }

                @Override
                public void onError(Error error, JSONObject jsonError) {
                    MLog.e("RalnevanJsonHttpResponseHandler", "getTransaction - error", error);
                    callback.onComplete(SimpleAPIStatus.error, error, null);
                }
            });
        }
    }

    /**
     * After a successful cancel, a "BalanceUpdate" notification is posted before the caller's
     * callback runs.
     */
    public void cancelTransaction(Transaction transaction, final Debit.ICancelTransactionCallback callback) {
        updateTransaction(transaction, "cancel", new OnProcessTransactionComplete() {
            @Override
            public void onSuccess(Transaction updatedTransaction) {
                NotificationCenter.__private.getInstance().postNotification(Notification.__private.notification("BalanceUpdate"));
                callback.onComplete(SimpleAPIStatus.success, null, updatedTransaction);
            }

            public void onError(Error error) {
                callback.onComplete(SimpleAPIStatus.error, error, null);
            }
        });
    }

    /**
     * Unlike cancel and open, a successful close posts no "BalanceUpdate" notification. Its
     * analytics report is sent inside updateTransaction.
     */
    public void closeTransaction(Transaction transaction, final Debit.ICloseTransactionCallback callback) {
        updateTransaction(transaction, "close", new OnProcessTransactionComplete() {
            @Override
            public void onSuccess(Transaction updatedTransaction) {
                callback.onComplete(SimpleAPIStatus.success, null, updatedTransaction);
            }

            public void onError(Error error) {
                callback.onComplete(SimpleAPIStatus.error, error, null);
            }
        });
    }

    /**
     * Posts "BalanceUpdate" on success, the same way cancelTransaction does.
     */
    public void openTransaction(Transaction transaction, final Debit.IOpenTransactionCallback callback) {
        updateTransaction(transaction, "open", new OnProcessTransactionComplete() {
            @Override
            public void onSuccess(Transaction updatedTransaction) {
                NotificationCenter.__private.getInstance().postNotification(Notification.__private.notification("BalanceUpdate"));
                callback.onComplete(SimpleAPIStatus.success, null, updatedTransaction);
            }

            public void onError(Error error) {
                callback.onComplete(SimpleAPIStatus.error, error, null);
            }
        });
    }

    /**
     * Sends a PUT that moves the server transaction to the given state and parses the reply into a
     * new Transaction. A null transaction reports COMMON_APIMETHOD_INVALID_ARGUMENT without a
     * request. The state string also builds the log prefixes, so "close" logs "closeTransaction -
     * start".
     */
    private static void updateTransaction(final Transaction transaction, final String state, final OnProcessTransactionComplete callback) {
        if (transaction == null) {
            callback.onError(new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT));
        } else {

            MLog.d(TAG, state + "Transaction - start");

            // With state "close" and id "abc", the path is "bank/debit/@app/abc?state=close". The
            // state travels as a query parameter and no request body is set.
            final String apiMethod = "bank/debit/" + "@app" + "/" + transaction.getId() + "?state=" + state;

            RalnevanHttpClient client;
            HttpRequest req;
            try {
                client = RalnevanImpl.getInstance().newClientFactory().newClient(RalnevanHttpClient.OAUTH_V2);
            } catch (InvalidCredentialsConfigurationException e) {
                MLog.e(TAG, state + "Transaction exception:" + e, e);
                callback.onError(new Error(ErrorMap.BANK_ERROR_INVALID_CREDENTIALS, e));
                return;
            }
            String bankServer = RalnevanImpl.getInstance().getAppConfig().getBankServer();
            String baseUrl = RalnevanRequestHelper.getBankUrl(bankServer, Ralnevan.getInstance().getAppKey());
            client.setBaseURL(baseUrl);

            req = new HttpRequest();
            req.setMethod("PUT");
            req.setPath(apiMethod);

            client.sendRequest(req, new BankHttpResponseHandler(client, req) {
                @Override
                public void onSuccess(JSONObject jsonTxn) {
                    MLog.v("RalnevanJsonHttpResponseHandler", state + "Transaction onSuccess " + (jsonTxn == null ? "<no response>" : jsonTxn.toString()));
                    Transaction txn = new Transaction();
                    try {
                        txn.setFromJson(jsonTxn);
                        // Only the close state is reported to analytics. On success the report
                        // uses the id and comment parsed from the server reply, and it is sent
                        // before the callback runs.
                        if ("close".equals(state)) {
                            DebitImpl.getAnalytics().reportCloseTransactionOk(txn.getId(), txn.getComment());
                        }
                        callback.onSuccess(txn);
                    } catch (JSONException e) {
                        MLog.e("RalnevanJsonHttpResponseHandler", "Parse error", e);
                        callback.onError(new Error(ErrorMap.INVALID_DATA, e));
                    }
                }

                @Override
                public void onError(Error error, JSONObject resp) {
                    MLog.e("RalnevanJsonHttpResponseHandler", state + "Transaction error " + (resp == null ? "<no response>" : resp.toString()), error);
                    if ("close".equals(state)) {
                        // On failure the report uses the caller's transaction id and comment,
                        // since there is no parsed reply.
                        DebitImpl.getAnalytics().reportCloseTransactionFail(transaction.getId(), transaction.getComment(), error.getMessage());
                    }
                    callback.onError(error);
                }
            });
        }
    }

    /**
     * Receives the outcome of authorizeTransaction: cancel, an error, or success with the
     * transaction parsed from the screen's result.
     */
    public interface OnAuthorizeTransactionComplete {

        void onSuccess(Transaction transaction);

        void onCancel();

        void onError(Error error);
    }

    public interface OnCreateComplete {

        void onSuccess(Transaction transaction);

        void onError(Error error);
    }

    /**
     * Outcome of a state change sent by DebitTransaction.
     */
    public interface OnTransactionStateChanged {

        void onSuccess(Transaction transaction);

        void onError(Error error);
    }

    /**
     * The internal result type of updateTransaction. Each public state-change method adapts it to
     * its own Debit callback with a SimpleAPIStatus.
     */
    public interface OnProcessTransactionComplete {

        void onSuccess(Transaction transaction);

        void onError(Error error);
    }
}
