/*
 * Activity base that forwards each Android lifecycle callback to one listener installed with
 * setShard, and routes the network-unavailable exit to that listener as well. On the entry
 * callbacks (create, post-create, start, resume, restart, post-resume, restore, new intent,
 * configuration change, activity result), super runs first and the shard runs second. On pause,
 * stop, destroy and user-leave-hint the order is reversed: the shard runs before super. Every
 * forwarding method dereferences the shard without a null check, so a subclass must install it
 * before any forwarded callback fires.
 */
package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.activity.ActivityNetworkChecker;
import com.ralnevan.global.android.activity.RalnevanActivity;

/**
 * Convenience class that allows a Ralnevan shard to host an Activity and participate in the
 * Activity's lifecycle.
 *
 */
@PrivateAPI
public class ShardHostActivity extends RalnevanActivity {
	/**
	 * The single listener that receives every forwarded callback; it stays null until setShard is
	 * called.
	 */
	private RalnevanActivityLifeCycleListener shard;

	/**
	 * Builds a new checker on each call, and its only action routes the network-unavailable exit
	 * to the shard. The shard is read through getShard when the checker fires, not when the
	 * checker is built.
	 */
	protected ActivityNetworkChecker getNetworkChecker() {
		return new ActivityNetworkChecker() {
			public void broadcastAndExitNetworkUnavailable(Activity dismissableActivity) {
				getShard().broadcastAndExitNetworkUnavailable(dismissableActivity);
			}
		};
	}

	protected void setShard(RalnevanActivityLifeCycleListener shard) {
		this.shard = shard;
	}

	protected RalnevanActivityLifeCycleListener getShard() {
		return shard;
	}

	@Override
	protected void onCreatePostOptionalNetworkCheck(Bundle savedInstanceState) {
		super.onCreatePostOptionalNetworkCheck(savedInstanceState);
		// Passes this activity along, so the shard has a host to act on during creation.
		this.shard.onCreatePostOptionalNetworkCheck(savedInstanceState, this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		this.shard.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		this.shard.onPostResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		this.shard.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		this.shard.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected void onStart() {
		super.onStart();
		this.shard.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.shard.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		this.shard.onRestart();
	}

    @Override
    protected void onPause() {
    	// From here on, the teardown callbacks let the shard act before the framework's own
    	// teardown logic runs.
    	this.shard.onPause();
        super.onPause();
    }

	@Override
	protected void onStop() {
		this.shard.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		this.shard.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
		this.shard.onUserLeaveHint();
		super.onUserLeaveHint();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.shard.onNewIntent(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.shard.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		this.shard.onActivityResult(requestCode, resultCode, data);
	}

}
