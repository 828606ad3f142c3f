package com.ralnevan.ww.android.social;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.android.analytics.internal.PlayInvOpenEvent;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.social.common.CommonAPIBase;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewActivity;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewActivityShard;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewConfig;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience;
import com.ralnevan.global.android.util.MLog;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The Service API opens the player inviter.
 * <p>
 * To use this API, you first need to authenticate with Ralnevan.
 */
@PublicAPI
public class Service extends CommonAPIBase {

    private static final String TAG = "Service";

    static final int ON_FRIEND_PICKER_RESPONSE = 12000;
    /**
     * Shared flag that allows only one Ralnevan UI activity at a time; it is reset when the
     * matching broadcast arrives or when opening the inviter fails.
     */
    static final RalnevanImpl.__private.RalnevanUIBoolean isShowingActivity = RalnevanImpl.__private.isShowingActivity;

    /**
     * Result code for the bank UI.
     */
    public static final int RESULT_CODE_SHOW_BANK_UI = 11000;

    @PublicAPI
    public interface IOpenPlayerInviterCallback {
        public void onComplete(CancelableAPIStatus status, Error error);
    }

    /**
     * Opens up a screen for the user to invite another player. If there is no Ralnevan Server session
     * or network connection, an error is immediately returned via the callback.
     */
    public static void openPlayerInviter(Activity activity, final IOpenPlayerInviterCallback callback) {
        if (!CommonAPIBase.__private.hasValidRalnevan()) {
            callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.COMMON_APIINVALID_SESSION));
            return;
        }

        if (!RalnevanImpl.__private.hasNetwork()) {
            callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.NETWORK_UNAVAILABLE));
            return;
        }

        // The flag is claimed atomically, so two calls at once cannot both open the inviter.
        if (!isShowingActivity.compareAndSet(false, true)) {
            callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.UI_ACTIVITY_ALREADY_SHOWING));
            return;
        }

        // A random id tags this request; broadcasts carrying any other responseId are ignored.
        final String responseId = UUID.randomUUID().toString();

        IntentFilter filter = new IntentFilter();
        filter.addAction(RalnevanWebViewActivityShard.getBroadcastAction());

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String incomingResponseId = intent.getStringExtra("responseId");

                if (incomingResponseId == null || !incomingResponseId.equals(responseId)) {
                    return;
                }

                Log.v(TAG, "Received broadcast result.");

                // Once the inviter is launched, the flag is released only by a matching broadcast;
                // if none arrives, later opens report UI_ACTIVITY_ALREADY_SHOWING.
                isShowingActivity.set(false);
                LocalBroadcastManager.getInstance(RalnevanImpl.__private.getContext()).unregisterReceiver(this);

                // Handle response here
                ArrayList<String> arr = intent.getStringArrayListExtra("array");

                // Get Response Code
                int code = -1;
                if (arr != null && arr.size() > 0) {
                    // A non-numeric first element throws NumberFormatException here.
                    code = Integer.parseInt(arr.get(0));
                }

                // Get status
                CancelableAPIStatus status;
                if (code != -1) {
                    CancelableAPIStatus[] values = CancelableAPIStatus.values();
                    // The first element is the ordinal of CancelableAPIStatus; a value outside
                    // that range throws ArrayIndexOutOfBoundsException.
                    status = values[code];
                } else {
                    // A missing or empty array counts as a cancel.
                    status = CancelableAPIStatus.cancel;
                }

                // Check for errors
                if (status == CancelableAPIStatus.error) {
                    String errorDesc;
                    if (arr != null && arr.size() > 1) {
                        errorDesc = arr.get(1);
                    } else {
                        errorDesc = "";
                    }
                    int parsedErrorCode;
                    // The third element is an optional numeric error code; if it is missing or not
                    // a number it becomes -1.
                    if (arr != null && arr.size() > 2) {
                        String errorCodeString = arr.get(2);
                        try {
                            parsedErrorCode = Integer.parseInt(errorCodeString);
                        } catch (NumberFormatException e) {
                            parsedErrorCode = -1;
                        }
                    } else {
                        parsedErrorCode = -1;
                    }

                    callback.onComplete(status, new ServerError(parsedErrorCode, errorDesc));
                } else {
                    callback.onComplete(status, null);
                }
            }
        };

        // The receiver is registered before the web view is launched, so the result broadcast
        // cannot arrive before anyone is listening.
        LocalBroadcastManager.getInstance(RalnevanImpl.__private.getContext()).registerReceiver(receiver, filter);

        String defaultTab = "Facebook";
        try {
            RalnevanImpl.__private.getRalnevanEventReporter().report(new PlayInvOpenEvent(defaultTab));
        } catch (IEventReporter.EventReportException e) {
            MLog.e(TAG, "Error constructing event", e);
            // If the event report fails, the receiver is unregistered and the flag is cleared
            // before the exception is thrown.
            LocalBroadcastManager.getInstance(RalnevanImpl.__private.getContext()).unregisterReceiver(receiver);
            isShowingActivity.set(false);
            throw new RuntimeException(e);
        }

        RalnevanWebViewConfig config = new RalnevanWebViewConfig()
                .setStartExperience("PlayerInviter", defaultTab)
                .setPresentationMode(RalnevanWebViewExperience.PresentationMode.Drawer)
                .setExperienceOptions(null)
                .setTransparentBackground(false)
                .setDismissOnTouchOutside(true);

        RalnevanWebViewActivity.invokeRalnevanWebView(activity, config, responseId, null);
    }
}
