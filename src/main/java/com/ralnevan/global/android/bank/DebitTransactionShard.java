package com.ralnevan.global.android.bank;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.DialogInstance;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.ui.RalnevanActivityLifeCycleListener;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewActivity;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewConfig;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewSitemap;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.ww.android.util.MBToast;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Debit transaction helpers: broadcasts the transaction result, shows the
 * balance warning web view and manages the debit dialogs.
 */
public class DebitTransactionShard extends RalnevanActivityLifeCycleListener {
    private static final String TAG = "DebitTransactionShard";

    public interface IDebitTransactionShardCallback {
        void onComplete(DebitTransactionShard shard);
    }

    /**
     * Callback interface for showing no-moba-coin dialogs.
     */
    public interface IShowNoMobaCoinDialogCallback {
        /**
         * The dialog has been dismissed.
         */
        public void onDismiss();
    }

    /**
     * Broadcasts a transaction result of CANCEL.
     *
     * @param activity
     */
    protected void respondCancel(final Activity activity) {
        // All three responses use the same action and send the result as the ordinal of
        // DebitTransactionActivity.Result. Receivers must decode it with the same enum order, so
        // reordering Result constants changes what earlier broadcasts mean.
        Intent intent = new Intent("transactionActivityComplete");
        intent.putExtra("result", DebitTransactionActivity.Result.CANCEL.ordinal());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * Broadcasts a transaction result of OK together with the transaction.
     *
     * @param activity
     * @param txn
     */
    protected void respondOk(final Activity activity, final Transaction txn) {
        Intent intent = new Intent("transactionActivityComplete");
        intent.putExtra("result", DebitTransactionActivity.Result.OK.ordinal());
        // The transaction is sent as a JSON string under "transaction", so txn must not be null.
        intent.putExtra("transaction", txn.toJson().toString());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * Broadcasts a transaction result of ERROR together with the error.
     *
     * @param activity
     * @param error
     */
    protected void respondError(final Activity activity, final com.ralnevan.global.android.lang.Error error) {
        Intent intent = new Intent("transactionActivityComplete");
        intent.putExtra("result", DebitTransactionActivity.Result.ERROR.ordinal());
        // The cast throws ClassCastException if the Error instance is not Parcelable at runtime.
        intent.putExtra("error", (Parcelable) error);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * Perform any required cleanup. By default, this does nothing.
     * Subclasses should override this as needed.
     */
    protected void cleanUp() {

    }

    @Override
    public void onCreatePostOptionalNetworkCheck(Bundle savedInstanceState, Activity activity) {
        // deliberately left empty
    }

    @Override
    public void broadcastAndExitNetworkUnavailable(final Activity activity) {
        // deliberately left empty

    }

    /**
     * Show a web view recommending the user buy Mobacoin.
     *
     * @param parent
     * @param balance
     * @param item
     * @param bankAnalyticsManager
     * @param callback
     * @return True if the web view was invoked, otherwise false
     */
    protected boolean showNoMobaCoinDialog(final Activity parent,
                                           final int balance,
                                           final BillingItem item,
                                           final IBankAnalyticsManager bankAnalyticsManager,
                                           final IShowNoMobaCoinDialogCallback callback) {
        boolean result = false;
        MLog.v(TAG, "showNoMobaCoinDialog - start");
        // This is reported before the finishing check, so it is counted even when no web view is
        // shown.
        bankAnalyticsManager.reportBankNeedMobaDlgShow();
        // When the activity is finishing, only cleanUp runs. No result is broadcast and false is
        // returned, so the caller must end the transaction itself.
        if (parent.isFinishing()) {
            // Bail if activity is already finishing
            MLog.d(TAG, "showNoMobaCoinDialog - activity finishing");
            cleanUp();
        } else {
            // Run the 'need Mobacoin' webview
            // Set a UUID for identifying the response intent
            final String receiverTag = UUID.randomUUID().toString();
            // The listener is registered before the web view is launched. The same receiverTag is
            // passed to invokeRalnevanWebView so that its completion reaches this callback.
            RalnevanWebViewActivity.setupBroadcastListenerWithCallback(
                    receiverTag,
                    new RalnevanWebViewActivity.IInvokeRalnevanWebViewCallback() {
                        public void onComplete(
                                final DismissableAPIStatus status,
                                final int statusCode,
                                final String message) {
                            MLog.d(TAG, "showNoMobaCoinDialog - returned status "+status+
                                    ((status==DismissableAPIStatus.error) ? (" ("+statusCode+": "+message+")") : ""));

                            // Dismiss and error both end the transaction as CANCEL after cleanUp.
                            // Success neither cleans up nor broadcasts; it hands control to
                            // callback.onDismiss. Any other status does nothing.
                            switch (status) {
                                case dismiss:
                                    cleanUp();
                                    respondCancel(parent);
                                    break;
                                case error:
                                    // A toast is shown only when the error carries a message.
                                    if (message != null) {
                                        MBToast.makeText(parent, message);
                                    }
                                    cleanUp();
                                    respondCancel(parent);
                                    break;
                                case success:
                                    callback.onDismiss();
                                    break;
                            }
                        }
                    });
            JSONObject experienceOptions = new JSONObject();
            try {
                // The total is sent as a string, for example price 50 and quantity 3 give "150".
                final String cost = String.valueOf(item.getItem().getPrice() * item.getQuantity());
                experienceOptions.put("ITEM_COST", cost);
            } catch (JSONException e) {
                MLog.e(TAG, "Unable to add item cost to experience options");
                // This becomes an unchecked exception, so the caller gets no false return. The
                // listener above stays registered.
                throw new RuntimeException("Unable to add item cost. Billing item price or quantity is invalid!");
            }

            // The web view is full screen and opaque, and touching outside it dismisses it.
            // ITEM_COST reaches the balance warning experience through the options.
            RalnevanWebViewActivity.invokeRalnevanWebView(parent,
                    new RalnevanWebViewConfig()
                            .setStartExperience(RalnevanWebViewSitemap.EXPERIENCE_BALANCE_WARNING)
                            .setPresentationMode(RalnevanWebViewExperience.PresentationMode.FullScreen)
                            .setExperienceOptions(experienceOptions)
                            .setTransparentBackground(false)
                            .setDismissOnTouchOutside(true),
                    receiverTag, null);
            // True only means the web view was requested. The outcome arrives later through the
            // listener.
            result = true;
        }
        return result;
    }

    /**
     * This class is deliberately private--it's an implementation detail
     */
    @PrivateAPI
    static class DebitDialog {
        /**
         * The dialogs are held in static fields, so there is at most one of each per process. A
         * new confirm dialog overwrites the reference to the previous one.
         */
        private static ProgressDialog progressDialog;
        private static AlertDialog confirmDialog;
        private static AlertDialog noMobaCoinDialog;

        public static void showProgressDialog(final Activity activity) {
            // All dialog work is posted to the UI thread, so these methods may be called from any
            // thread.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // A hidden progress dialog is shown again and a showing one is left alone;
                    // only a null field creates a new dialog.
                    if (progressDialog != null && !progressDialog.isShowing()) {
                        // Show progressDialog
                        progressDialog.show();
                    } else if (progressDialog == null) {
                        // create the progressDialog
                        progressDialog =
                                DialogInstance.getProvider().makeAndShowProgressDialog(
                                        activity
                                );
                    }
                }
            });
        }

        public static void showConfirmDialog(
                final Activity activity,
                final BillingItem billingItem,
                final ItemData itemData,
                final int balance,
                final DialogInterface.OnClickListener positiveButtonListener,
                final DialogInterface.OnClickListener negativeButtonListener) {

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    confirmDialog = DialogInstance.getProvider()
                            .createDebitConfirmationDialog(activity,
                                    billingItem, itemData, balance, positiveButtonListener,
                                    negativeButtonListener);
                    // The provider may return null, in which case nothing is shown.
                    if (confirmDialog != null) {
                        confirmDialog.show();
                    }
                }
            });
        }

        public static void dismissProgressDialog(final Activity activity) {
            // The field is read and cleared on the UI thread, after any show posted earlier. The
            // Runnable holds the dialog passed in, so it still dismisses that instance.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    safeDismissDialog(activity, progressDialog);
                    progressDialog = null;
                }
            });
        }

        public static void dismissConfirmDialog(final Activity activity) {
            safeDismissDialog(activity, confirmDialog);
            confirmDialog = null;
        }

        public static void dismissNoMobaCoinDialog(final Activity activity) {
            safeDismissDialog(activity, noMobaCoinDialog);
            noMobaCoinDialog = null;
        }

        /**
         * Does nothing for a null dialog or one that is not showing.
         */
        protected static void safeDismissDialog(final Activity activity, final Dialog dialog) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if ((dialog != null)
                            && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
        }
    }
}
