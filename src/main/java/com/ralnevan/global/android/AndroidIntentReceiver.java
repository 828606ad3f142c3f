/*
 * Broadcast receiver that logs every intent's action and logs an error when the action says no
 * Google account is set up; it takes no other action.
 */
package com.ralnevan.global.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.global.android.util.MLog;

public class AndroidIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MLog.d("AndroidIntentReceiver", "Received an intent: " + intent.getAction());

        // Any other action is only logged above.
        if (intent.getAction().equals("com.google.android.gsf.LOGIN_ACCOUNTS_MISSING")) {
            MLog.e("AndroidIntentReceiver",
                    "No Google account has been set up on this device. Can't register for notifications");
        }
    }
}
