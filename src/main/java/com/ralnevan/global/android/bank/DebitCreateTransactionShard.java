/*
 * Runs the on-screen flow for a new debit purchase as a small state machine: it creates the
 * transaction on the server, confirms it, asks the user in a confirm dialog, then authorizes it.
 * Each server step is asynchronous, and its callback sets currentState and starts the next step;
 * any error goes to sendErrorToGame. start() reads currentState and either begins the flow or
 * re-shows the dialog for the step in progress, which is how resume and login events restore the
 * UI. Success, cancel and error each end in cleanUp, which dismisses the dialogs, unlocks
 * TransactionLock, unregisters from login events and tells the callback the shard is complete.
 */
package com.ralnevan.global.android.bank;

import android.app.Activity;
import android.content.DialogInterface;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.util.MLog;

/**
 * Note: this Shard exists to reside inside DebitTransactionActivity
 */
public class DebitCreateTransactionShard extends DebitTransactionShard {
    /**
     * START is before any request, CREATING is while the create request runs, CONFIRM is once item
     * data and balance are known, AUTHORIZING is after the user accepts, and NO_MOBACOIN is after
     * the confirm step calls onNoMobaCoin.
     */
    private enum State {
        START, CREATING, CONFIRM, AUTHORIZING, NO_MOBACOIN
    }

    private final static String TAG = "DebitCreateTransactionShard";

    private DebitCreateTransaction debit = null;
    private ItemData itemData;
    private int balance;
    private Activity activity;
    private IDebitTransactionShardCallback callback;
    private BillingItem billingItem;
    /**
     * Written only through setState and read by start(); both are synchronized on this shard.
     */
    private State currentState = State.START;
    protected IBankAnalyticsManager analytics;

    public DebitCreateTransactionShard(Activity activity, BillingItem item, String comment,
            IBankAnalyticsManager analytics, IDebitTransactionShardCallback callback) {
        this.debit = new DebitCreateTransaction(activity, item, comment, analytics);
        this.activity = activity;
        this.callback = callback;
        this.billingItem = item;
        this.analytics = analytics;
        // Registered so that a login arriving later calls onRalnevanLogin, which runs start().
        // cleanUp, the cancel path and the no-MobaCoin path unregister it again.
        RalnevanImpl.__private.registerForLoginEvent(this);
    }

    private synchronized void setState(State s) {
        MLog.d(TAG, "CreateTransaction state set to: " + s);
        this.currentState = s;
    }

    /*
     * This method should be used to start the debit shard flow.
     */
    public synchronized void start() {
        // CREATING and AUTHORIZING only re-show the progress dialog because their request is
        // already in flight; only START sends a new create request.
        switch (currentState) {
        case START:
            createTransaction();
            break;
        case CREATING:
            showProgressDialog();
            break;
        case CONFIRM:
            showConfirmDialog();
            break;
        case AUTHORIZING:
            showProgressDialog();
            break;
        case NO_MOBACOIN:
            showNoMobaCoin();
            break;
        }
    }

    /* Clean up and inform the caller we're done */
    protected void cleanUp() {
        // All three dialogs are dismissed because cleanUp can be reached from any state.
        DebitDialog.dismissProgressDialog(activity);
        DebitDialog.dismissConfirmDialog(activity);
        DebitDialog.dismissNoMobaCoinDialog(activity);
        TransactionLock.unlock();

        RalnevanImpl.__private.unregisterForLoginEvent(this);
        // Called last, after the lock is released; DebitTransactionActivity's callback finishes
        // the activity.
        callback.onComplete(this);
    }

    protected void sendErrorToGame(Error e) {
        MLog.e(TAG, "sendErroToGame called");
        respondError(activity, e);
        cleanUp();
    }

    protected void sendCancelToGame() {
        MLog.d(TAG, "sendCancelToGame called");
        respondCancel(activity);
        cleanUp();
    }

    protected void sendSuccessToGame(Transaction txn) {
        MLog.d(TAG, "sendSuccessToGame called");
        respondOk(activity, txn);
        cleanUp();
    }

    /**
     * Always returns true; authorizeTransaction checks this result before sending its request.
     */
    protected boolean showProgressDialog() {
        DebitDialog.showProgressDialog(activity);
        return true;
    }

    protected void createTransaction() {
        // The state is set before the request, so a resume while it runs shows the progress dialog
        // instead of creating a second transaction.
        setState(State.CREATING);
        showProgressDialog();

        debit.createTransaction(new DebitCreateTransaction.ICreateTransactionCallback() {

            @Override
            public void onSuccess(ItemData itemData, int balance) {
                setState(State.CONFIRM);
                // itemData and balance are stored before confirmTransaction because
                // showConfirmDialog reads them, including when start() re-shows it in CONFIRM.
                DebitCreateTransactionShard.this.itemData = itemData;
                DebitCreateTransactionShard.this.balance = balance;
                confirmTransaction();
            }

            @Override
            public void onError(Error e) {
                sendErrorToGame(e);
            }
        });
    }

    protected void showConfirmDialog() {
        MLog.e(TAG, "showConfirmDialog called");

        // Dismissing first keeps a re-show after resume from stacking two confirm dialogs.
        DebitDialog.dismissConfirmDialog(activity);

        // For example, a price of 50 and a quantity of 3 give 150, which analytics receives as the
        // string "150".
        final int requestedAmount = itemData.getPrice() * billingItem.getQuantity();
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                analytics.reportMobaIapIntentOk("Ralnevan", billingItem.getItem().getId(), "Mobacoin", "" + requestedAmount);
                MLog.d(TAG, "respondOk - auth");

                // AUTHORIZING is set before the request so that a resume shows the progress dialog
                // rather than the confirm dialog again.
                setState(State.AUTHORIZING);
                authorizeTransaction();
            }
        };

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                MLog.d(TAG, "confirmDialog - User selected cancel");
                analytics.reportMobaIapIntentCncl("Ralnevan", billingItem.getItem().getId(), "Mobacoin", ""
                        + requestedAmount);
                // Unregistering before the cancel request keeps a login event during it from
                // calling start() and re-showing the confirm dialog.
                RalnevanImpl.__private.unregisterForLoginEvent(DebitCreateTransactionShard.this);
                debit.cancelTransaction(new DebitCreateTransaction.ICancelTransactionCallback() {

                    @Override
                    public void onSuccess() {
                        sendCancelToGame();
                    }

                    @Override
                    public void onError(Error e) {
                        sendErrorToGame(e);
                    }

                });
            }
        };

        MLog.d(TAG, "createTransaction - show confirm");
        // The state stays CONFIRM, so start() from onResume shows the dialog later.
        if (activity.isFinishing()) {
            MLog.e(TAG, "Activity is finishing, so don't show the confirm dialog"
                    + ", we will re-show it once the user comes back");
        } else {
            DebitDialog.showConfirmDialog(activity, billingItem, itemData, balance, yesListener, cancelListener);
        }
    }

    protected void confirmTransaction() {

        debit.confirmTransaction(new DebitCreateTransaction.IConfirmTransactionCallback() {

            @Override
            public void onSuccess() {
                showConfirmDialog();
            }

            @Override
            public void onNoMobaCoin() {
                setState(State.NO_MOBACOIN);
                showNoMobaCoin();
            }

            @Override
            public void onError(Error e) {
                sendErrorToGame(e);
            }
        });
    }
    
    /**
     * Unregisters from login events; when the dialog is dismissed, the state resets to START and
     * start() sends a fresh create request.
     */
    protected void showNoMobaCoin() {
        DebitDialog.dismissNoMobaCoinDialog(activity);
        RalnevanImpl.__private.unregisterForLoginEvent(DebitCreateTransactionShard.this);
        IShowNoMobaCoinDialogCallback noMobaCoinDialogCallback = new IShowNoMobaCoinDialogCallback() {
            
            public void onDismiss() {
                setState(State.START);

                // Restart the flow from the beginning
                start();

            }
        };
        
        // A false result is only logged here.
        if (!showNoMobaCoinDialog(activity, balance, billingItem, analytics, noMobaCoinDialogCallback)) {
            MLog.d(TAG, "createTransaction - shard finishing");
        }

    }

    private void authorizeTransaction() {
        if (!showProgressDialog()) {
            return;
        }

        debit.authorizeTransaction(new DebitCreateTransaction.IAuthorizeTransactionCallback() {

            @Override
            public void onSuccess(Transaction txn) {
                sendSuccessToGame(txn);
            }

            @Override
            public void onError(Error e) {
                sendErrorToGame(e);
            }
        });

    }

    @Override
    public void onRalnevanLogin() {
        super.onRalnevanLogin();
        MLog.d(TAG, "onRalnevanLogin has been called");
        start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // When logged out, nothing is done here; onRalnevanLogin calls start() later.
        if (Ralnevan.__private.isLoggedIn()) {
            // ensures that the dialog is displayed when resuming the activity
            start();
        }
    }

    @Override
    public void onPause() {
        // The state is left unchanged, so onResume's start() rebuilds the dialog that matches
        // currentState.
        DebitDialog.dismissProgressDialog(activity);
        DebitDialog.dismissConfirmDialog(activity);
        DebitDialog.dismissNoMobaCoinDialog(activity);
        super.onPause();
    }

    @Override
    public void broadcastAndExitNetworkUnavailable(Activity activity) {
        super.broadcastAndExitNetworkUnavailable(activity);
        // Reported like any other error, so cleanUp runs and the host activity finishes.
        Error e = new Error(ErrorMap.NETWORK_UNAVAILABLE);
        sendErrorToGame(e);
    }
}
