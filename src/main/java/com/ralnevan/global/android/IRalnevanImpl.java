/*
 * Contract for the SDK implementation that the Ralnevan enum forwards its calls to: activity
 * lifecycle hooks, version and key getters, analytics activity factories, initialization, activity
 * results, server mode and vendor id.
 */
package com.ralnevan.global.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.analytics.IAnalyticsActivity;

public interface IRalnevanImpl
{

    public abstract Context getApplicationContext();

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onStop();

    public abstract void onDestroy();

    public abstract void onRestart();

    public abstract void onCreate();

    public abstract void onStart();

    public abstract String getSDKVersion();

    public abstract String getAppVersion();

    public abstract String getAppKey();

    public abstract boolean isInitialized();

    public abstract IAnalyticsActivity newAnalyticsActivity(String name);

    public abstract IAnalyticsActivity newAnalyticsActivity();

    /**
     * Receives the activity, server mode, app key and version, and social consumer key and secret
     * in one call.
     */
    public abstract void initialize(Activity activity, ServerMode serverMode,
            String appKey, String appVersion, String socialConsumerKey, String socialConsumerSecret);

    /**
     * Returns a boolean, which Ralnevan.handleActivityResult passes back to its caller.
     */
    public abstract boolean handleActivityResult(int requestCode,
            int resultCode, Intent data);

    public abstract ServerMode getServerMode();

    
    public String getRalnevanVendorId();
}
