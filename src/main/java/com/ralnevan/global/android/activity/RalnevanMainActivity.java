/*
 * Ties an ActivityLifeCycleEmitter to this activity's lifecycle. onPreCreate builds the emitter,
 * and each later override calls super first and then passes the same event and arguments to the
 * emitter, so emitter listeners see every event only after the activity has handled it.
 * MessageQueueController looks up the emitter of its host activity and, when it finds one, shows
 * queued messages in a shard instead of starting a separate activity.
 */
package com.ralnevan.global.android.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;

/** 
 * Main activity: skips the network check and checks that it is the task root. It is the host
 * activity: it registers an ActivityLifeCycleEmitter and forwards its lifecycle to it, so Ralnevan
 * screens (web view, bank, pickers) open inside it as shards.
 */
public class RalnevanMainActivity extends RalnevanActivity
{
    /**
     * Set in onPreCreate and used by every forwarding override below; any of them running before
     * onPreCreate would find it null.
     */
    private ActivityLifeCycleEmitter emitter;

    @Override
    protected boolean checkNetwork() {
        // With false, the network-unavailable path (error broadcast, toast, finish) is skipped, so
        // the main activity stays open offline.
        return false;
    }

    @Override
    protected void onPreCreate() {
        super.onPreCreate();
        // Built here rather than in onCreate so that it already exists when the later lifecycle
        // overrides forward to it.
        emitter = new ActivityLifeCycleEmitter(this);
    }

    @Override
    public void onCreatePostOptionalNetworkCheck(Bundle savedInstanceState) {
        RalnevanActivity.checkTaskRoot(this);
        super.onCreatePostOptionalNetworkCheck(savedInstanceState);
        // Forwarded after the task-root check and the superclass setup; if this method is skipped,
        // the emitter misses onCreate but still receives the later callbacks.
        emitter.onCreate(savedInstanceState, this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        emitter.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        emitter.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        emitter.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        emitter.onResume();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        emitter.onPostResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        emitter.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        emitter.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        emitter.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Emitter state is written into the same bundle after the superclass state and comes back
        // through onRestoreInstanceState.
        emitter.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        emitter.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        emitter.onUserLeaveHint();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        emitter.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request and result codes pass through unchanged, so listeners see the same values
        // this activity received.
        emitter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        emitter.onConfigurationChanged(newConfig);
    }
}
