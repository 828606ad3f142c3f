/*
 * Checks whether a user has any friends before opening the friend picker, then reports how the
 * request ended through a local broadcast. onPostCreate registers a receiver for the action
 * USFriendPickerActivity.getClassName() + ".Result", shows a progress dialog and calls
 * People.getFriends. If the list is non-empty, it starts USFriendPickerActivity with the selection
 * limit, user id and responseId. An empty list shows an alert whose close broadcasts a DISMISS
 * result, and a failed lookup or an unavailable network broadcasts an ERROR result. The receiver
 * calls the callback's onFinish only for a result carrying this shard's responseId, and jumpstart
 * must set the activity before onPostCreate uses it.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.ui.RalnevanActivityLifeCycleListener;
import com.ralnevan.ww.android.util.FragmentHelper;
import com.ralnevan.ww.android.util.ProgressDialogFragment;

import java.util.List;

/**
 * Shard for the intermediate activity to calls the Friend Picker
 *
 */
public class USFriendPickerIntermediateActivityShard extends RalnevanActivityLifeCycleListener {
    /**
     * Host activity used to show dialogs, start the picker and reach the local broadcast manager;
     * onCreatePostOptionalNetworkCheck replaces it, so it must be set before onPostCreate runs.
     */
    private Activity activity;
    /**
     * Created in onPostCreate and closed by onPause or broadcastAndDismiss; it stays null until
     * onPostCreate has run.
     */
    private ProgressDialogFragment progressDialog;
    private String userId;
    /**
     * Passed unchanged to the picker as the "maxFriendsToSelect" extra.
     */
    private int maxFriendsToSelect;
    /**
     * Ties results to this request: it goes to the picker as an extra, is attached to every result
     * broadcast here, and is the only value the receiver accepts.
     */
    private String responseId;

    /**
     * onFinish fires once, when the receiver sees a result with the matching responseId, including
     * the DISMISS and ERROR results that broadcastAndDismiss sends.
     */
    public interface USFriendPickerIntermediateActivityShardCallback {
        void onFinish();
    }
    private USFriendPickerIntermediateActivityShardCallback callback;

    /**
     * Only stores its arguments; nothing is registered or shown until onPostCreate.
     */
    public USFriendPickerIntermediateActivityShard(Activity activity, String userId, int maxFriendsToSelect, String responseId,
            USFriendPickerIntermediateActivityShardCallback callback) {
        this.activity = activity;
        this.userId = userId;
        this.maxFriendsToSelect = maxFriendsToSelect;
        this.responseId = responseId;
        this.callback = callback;
    }

    /**
     * Runs the two lifecycle steps by hand for a host that does not call them, with no saved
     * state. The order matters because onPostCreate needs the activity that the first call
     * assigns.
     */
    public void jumpstart() {
        onCreatePostOptionalNetworkCheck(null, activity);
        onPostCreate(null);
    }

    /**
     * RalnevanActivityLifeCycleListener method
     */
    @Override
    public void broadcastAndExitNetworkUnavailable(Activity activity) {
        // Reported as an ERROR result like any failed friends lookup, so a registered receiver
        // with the same responseId still ends the flow.
        broadcastAndDismiss(new Error(ErrorMap.NETWORK_UNAVAILABLE));
    }

    /**
     * RalnevanActivityLifeCycleListener method
     */
    @Override
    public void onCreatePostOptionalNetworkCheck(Bundle savedInstanceState, Activity activity) {
        this.activity = activity;
    }

    /**
     * RalnevanActivityLifeCycleListener method
     */
    @Override
    public void onPause() {
        super.onPause();
        // dismissAllowingStateLoss keeps the dismissal from throwing if the host's state has
        // already been saved.
        if (progressDialog != null && progressDialog.isAdded() && !progressDialog.isHidden()) {
            progressDialog.dismissAllowingStateLoss();
        }
    }

    private void dismissProgressDialog() {
        // Skips a dialog that was never created or is no longer attached to a fragment manager.
        if (progressDialog != null && progressDialog.isAdded()) {
            progressDialog.dismissAllowingStateLoss();
        }
    }

    private void broadcastAndDismiss(Error error) {
        // The action must match the filter built in onPostCreate, and the responseId lets the
        // receiver ignore results from other requests.
        Intent intent = new Intent(USFriendPickerActivity.getClassName() + ".Result").putExtra("responseId", responseId);

        // A non-null error produces ERROR with the error as a Parcelable extra. A null error
        // produces DISMISS, as when the user closes the empty-list alert.
        if (error != null) {
            intent.putExtra("resultType", USFriendPickerActivity.ResultType.ERROR)
                  .putExtra("error", (Parcelable) error);
        } else {
            intent.putExtra("resultType", USFriendPickerActivity.ResultType.DISMISS);
        }

        // The result is broadcast before the progress dialog is closed.
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(activity);
        broadcaster.sendBroadcast(intent);
        dismissProgressDialog();
    }

    /**
     * RalnevanActivityLifeCycleListener method
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        /**
         * Register the result broadcast listener
         */
        IntentFilter resultFilter = new IntentFilter(USFriendPickerActivity.getClassName() + ".Result");
        BroadcastReceiver resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver unregisters itself only on a result carrying its own responseId, so
                // a broadcast from a different picker request leaves it listening.
                String incomingResponseId = (String)intent.getExtras().get("responseId");

                // A result without a responseId extra, or with another request's id, is ignored.
                if (incomingResponseId != null && incomingResponseId.equals(responseId)) {
                    // Unregistering before onFinish keeps a second matching result from calling
                    // the callback again.
                    LocalBroadcastManager.getInstance(RalnevanImpl.__private.getContext()).unregisterReceiver(this);
                    if (callback != null) {
                        callback.onFinish();
                    }
                }
            }
        };

        // Registered before getFriends starts, so an error result sent from its callback cannot
        // arrive before the receiver is listening.
        LocalBroadcastManager.getInstance(RalnevanImpl.__private.getContext()).registerReceiver(resultReceiver, resultFilter);

        /**
         * Make sure we have a list of friends
         */
        progressDialog = ProgressDialogFragment.newInstance();
        if (!progressDialog.isVisible()) {
            progressDialog.show(FragmentHelper.getFragmentManagerForActivity(activity), "PROGRESS");
        }

        // Only whether the returned list is empty matters; the users themselves are not used.
        People.getFriends(userId, 1, 1, new People.IGetFriendsCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, Error error, List<User> users, int startOffset, int totalPossibleResultCount) {
                if (status == SimpleAPIStatus.success) {
                    if (users.size() > 0) {
                        // The progress dialog is not closed here; onPause closes it once the
                        // picker covers this activity.
                        Intent intent = new Intent(activity, USFriendPickerActivity.class);
                        intent.putExtra("maxFriendsToSelect", maxFriendsToSelect);
                        intent.putExtra("userId", userId);
                        intent.putExtra("responseId", responseId);
                        activity.startActivity(intent);
                    } else {
                        // The dialog is built through runOnUiThread because the callback is not
                        // assumed to run on the UI thread.
                        activity.runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                // Both OK and cancel broadcast DISMISS, so the receiver always
                                // gets a result and onFinish runs whichever way the user closes
                                // the alert.
                                new AlertDialog.Builder(activity)
                                    .setMessage(RalnevanResource.getResourceString("ralnevan_coming_soon"))
                                    .setPositiveButton(RalnevanResource.getResourceString("ralnevan_ok"), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            broadcastAndDismiss(null);
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            broadcastAndDismiss(null);
                                        }
                                    })
                                    .show();
                            }
                        });
                    }
                } else {
                    // The error is passed as returned; if it is null, broadcastAndDismiss sends
                    // DISMISS instead of ERROR.
                    broadcastAndDismiss(error);
                }
            }
        });
    }
}
