package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ralnevan.annotations.proguard.PrivateAPI;

/**
 * A listener class that can be used to react on activity lifecycle events.
 * 
 * ActivityLifeCycleListeners are subscribed to an emitter, by attaching themselves to a {@link
 * ActivityLifeCycleEmitter}.
 * 
 */
@PrivateAPI
public class ActivityLifeCycleListener {
    /**
     * Every callback is an empty default, so subclasses override only the events they need.
     */
    public void onCreate(Bundle savedInstanceState, Activity context) {}
    public void onSaveInstanceState(Bundle savedInstanceState) {}
    public void onRestoreInstanceState(Bundle savedInstanceState) {}
    public void onPostCreate(Bundle savedInstanceState) {}
    public void onPostResume() {}
    public void onStart() {}
    public void onResume() {}
    public void onRestart() {}
    public void onPause() {}
    public void onStop() {}
    public void onDestroy() {}
    public void onUserLeaveHint() {}
    public void onNewIntent(Intent newIntent) {}
    public void onConfigurationChanged(Configuration newConfig) {}
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
    /**
     * ActivityLifeCycleEmitter never raises these two events. Only code that calls them directly
     * reaches a listener.
     */
    public void onRalnevanLogin() {}
    public void onRalnevanLogout() {}
}
