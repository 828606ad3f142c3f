package com.ralnevan.global.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.util.MLog;

/**
 * Receives the push service's broadcasts. A registration answer with an id keeps the id and hands
 * it to onRegistered; one with an error goes to onError. A message goes to onMessage.
 */
@PrivateAPI
public abstract class C2DMBaseReceiver extends BroadcastReceiver {

    private static final String TAG = "C2DMBaseReceiver";

    public static final String REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String RECEIVE_INTENT = "com.google.android.c2dm.intent.RECEIVE";
    static final String PREFERENCES = "com.ralnevan.c2dm";
    static final String REGISTRATION_ID = "registration_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (REGISTRATION_INTENT.equals(intent.getAction())) {
            String registrationId = intent.getStringExtra(REGISTRATION_ID);
            String error = intent.getStringExtra("error");
            if (error != null) {
                MLog.e(TAG, "Push registration failed: " + error);
                onError(context, error);
            } else if (registrationId != null) {
                context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                        .putString(REGISTRATION_ID, registrationId).commit();
                onRegistered(context, registrationId);
            }
        } else if (RECEIVE_INTENT.equals(intent.getAction())) {
            onMessage(context, intent);
        }
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onError(Context context, String error);

    @PrivateAPI
    public static class __private {
        /** The id the push service gave this device, or "" before it gave one. */
        public static String getRegistrationId(Context context) {
            return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(REGISTRATION_ID, "");
        }
    }
}
