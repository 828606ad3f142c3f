package com.ralnevan.global.android.social.common;

import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.activity.RalnevanActivity;
import com.ralnevan.global.android.util.MLog;

@PrivateAPI
public class FacebookInitActivity extends RalnevanActivity {

    private static final String TAG = FacebookInitActivity.class.getSimpleName();
    /**
     * Set once any activity result arrives; finishIfNecessary uses it to tell whether Facebook
     * ever answered.
     */
    private boolean received = false;
    private static final int FACEBOOK_AUTH_ACTIVITY_CODE = 12345;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        //If state has not been restored
        if (savedInstanceState == null) {
            FacebookSession facebookSession = FacebookSessionSingleton.getInstance();
            // Counted before authorize so the session knows a result is due for this activity.
            facebookSession.incActivityResultCount(this);
            facebookSession.authorize(this, FACEBOOK_AUTH_ACTIVITY_CODE);
        } else {
            MLog.i(TAG, "Re-created after being destroyed - skip auth");
            // Feeds a synthetic result (code 0, no data) so the session sees an end to the pending
            // auth and this activity finishes.
            onActivityResult(FACEBOOK_AUTH_ACTIVITY_CODE, RESULT_CANCELED, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The session is told of every result, whatever the request code, before the activity
        // finishes.
        FacebookSessionSingleton.getInstance().onActivityResult(this, requestCode, resultCode, data);
        received = true;
        finish();
    }

    /**
     * Finishes this activity if a valid response was never received from
     * the Facebook app.  This is required because the Facebook app fails to return
     * a response if it is not installed or if SSO is not enabled.
     */
    public void finishIfNecessary() {
        if (!received) {
            MLog.d("FacebookInitActivity", "No FB app installed or SSO not enabled - manually finishing FacebookInitActivity");
            finish();
        }
    }
}
