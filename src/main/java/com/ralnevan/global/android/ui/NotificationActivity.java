/*
 * Trampoline opened from a tapped push that relays it to the app's launch activity. Creation and
 * re-delivery both go through onNewIntent, which copies the incoming extras onto the launch intent
 * and attempts a minimal initialization when needed. It then has a NotificationActivityShard
 * report the event before starting the launch activity and finishing.
 */
package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.util.MLog;

/**
 * Receiver for Activities that are opened when a Push is clicked.
 * 
 * Forwards the received extras to the application's launch activity, reports
 * a notification event and finishes itself.
 * 
 */
public class NotificationActivity extends Activity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onNewIntent(getIntent());
    }
	
	@Override
	protected void onNewIntent(Intent intent) {
        if (intent != null) {
            super.onNewIntent(intent);
            Intent startApplicationIntent =  getPackageManager().getLaunchIntentForPackage(getPackageName());
            // setFlags replaces any flags the launch intent had, so single-top is the only flag
            // set.
            startApplicationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startApplicationIntent.putExtras(intent);
            // A failed initialization is only logged; reporting still runs, and the shard skips it
            // when no event reporter exists.
            if (!Ralnevan.isInitialized()) {
                try {
                    RalnevanImpl.__private.initializeMinimalFromSharedPreferences(getApplicationContext());
                } catch (Exception e) {
                    MLog.e("NotificationActivity", "Could not initialize Ralnevan. Therefore an analytics event could not be fired.");
                }
            }
            // The shard is built without an emitter, so it skips its unsubscribe step and only
            // reads __ralnevan_intent from the copied extras.
            NotificationActivityShard nas = new NotificationActivityShard();
            nas.onNewIntent(startApplicationIntent);
            startActivity(startApplicationIntent);
            finish();
        } else {
            MLog.e("NotificationActivity", "Received empty intent");
        }
    }

}
