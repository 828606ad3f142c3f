/*
 * Launches the Ralnevan web view in one of two ways. If the caller has a lifecycle emitter, the
 * view runs as a shard inside that activity; otherwise it runs in this activity, with the config
 * and response id passed as extras. In the standalone case, onPreCreate rebuilds the shard from
 * the intent and installs it with setShard, so the inherited forwarding reaches it. Results travel
 * separately: setupBroadcastListenerWithCallback registers a one-shot local receiver keyed on the
 * response id. interpretResultsAndCallBack then turns the received string list into a
 * DismissableAPIStatus, an error code and a description.
 */
package com.ralnevan.global.android.ui.webview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.global.android.ui.ShardHostActivity;
import com.ralnevan.global.android.util.MLog;

import java.util.ArrayList;

/**
 * The default implementation of a WebView for use in the Ralnevan UI.
 * See {@link com.ralnevan.global.android.ui.webview.RalnevanWebViewActivityShard RalnevanWebViewActivityShard}
 * for more details.
 */
public class RalnevanWebViewActivity extends ShardHostActivity {
	public static final String TAG = "RalnevanWebViewActivity";
    /**
     * Static and overwritten by every launch on either path, so it holds only the most recent
     * shard. The standalone finish path sets it back to null.
     */
    private static RalnevanWebViewActivityShard mShard;
	public static final String EXTRA_WEBVIEW_CONFIG = "webview_config";
	public static final String EXTRA_RESPONSE_ID = "response_id";

	public static void invokeRalnevanWebView(final Activity activity, RalnevanWebViewConfig config, final String responseId, final RalnevanWebViewActivityShard.IRalnevanWebViewShardCallback callback) {
		final ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForHostActivity(activity);

		if (emitter != null) {
			MLog.i(TAG, "Creating Ralnevan WebView in host activity.");

			//add the shard to host activity
			final RalnevanWebViewActivityShard[] shardRef = new RalnevanWebViewActivityShard[1];
			mShard = new RalnevanWebViewActivityShard(activity, config, responseId, new RalnevanWebViewActivityShard.IRalnevanWebViewShardCallback() {
				@Override
				public void onFinish() {
					if (callback != null) {
						callback.onFinish();
					}
					// Removes the shard through shardRef rather than mShard, because a later
					// launch may already have replaced mShard.
					emitter.removeListener(shardRef[0]);
				}

				@Override
				public void onCreate() {
					if (callback != null) {
						callback.onCreate();
					}
				}
			});
			shardRef[0] = mShard;

			// The shard is started first and then registered, and from then on it receives the
			// host's lifecycle events until its onFinish removes it.
			mShard.jumpstart();
			emitter.addListener(mShard);
		} else {
			MLog.i(TAG, "Creating Ralnevan WebView in our own activity.");

			// Without an emitter, a new instance of this activity is launched, and onPreCreate
			// reads these two extras back.
			Intent intent = new Intent(activity, RalnevanWebViewActivity.class);
			intent.putExtra(EXTRA_RESPONSE_ID, responseId);
			intent.putExtra(EXTRA_WEBVIEW_CONFIG, config);

			activity.startActivity(intent);
		}
	}

	@Override
    protected void onPreCreate() {
		MLog.i(TAG, "RalnevanWebViewActivity onCreate()");

        Intent intent = getIntent();
        RalnevanWebViewConfig config = (RalnevanWebViewConfig) intent.getParcelableExtra(EXTRA_WEBVIEW_CONFIG);
		String responseId = intent.getStringExtra(EXTRA_RESPONSE_ID);

		final Activity activity = this;

		mShard = new RalnevanWebViewActivityShard(this, config, responseId, new RalnevanWebViewActivityShard.IRalnevanWebViewShardCallback() {

			@Override
			public void onCreate() {
				MLog.v(TAG, "IRalnevanWebViewShardCallback onCreate()");
				// Zero animation resources suppress the window transition.
				overridePendingTransition(0, 0);
			}

			@Override
			public void onFinish() {
				// This guard makes repeated onFinish calls finish the activity and clear mShard
				// only once.
				if (!activity.isFinishing()) {
					MLog.v(TAG, "IRalnevanWebViewShardCallback onFinish()");
					finish();
					overridePendingTransition(0, 0);
					mShard = null;
				}
			}
		});
		// Installing the shard here lets ShardHostActivity forward lifecycle callbacks to it;
		// those forwarding methods do not check for null.
		setShard(mShard);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		MLog.v(TAG, "RalnevanWebViewActivity onSaveInstanceState()");

		// Pass it back in to the shard and relay the call to super(); the saved state is never left empty.
		super.onSaveInstanceState(outState);

		// Only the key's presence matters here; its value is not read in this class.
		if (outState.isEmpty())
			outState.putBoolean("PleaseMagicallyFixAllBuggedAndroids", true);
	}

	@Override
	public void onResume() {
		MLog.i(TAG, "RalnevanWebViewActivity onResume()");
		super.onResume();
	}

	@Override
	public void onBackPressed () {
		MLog.i(TAG, "RalnevanWebViewActivity onBackPressed()");
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		MLog.i(TAG, "RalnevanWebViewActivity onPause()");
		super.onPause();
	}

	@Override
	public void onStop() {
		MLog.i(TAG, "RalnevanWebViewActivity onStop()");
		super.onStop();
	}

	@Override
	public void onStart() {
		MLog.i(TAG, "RalnevanWebViewActivity onStart()");
		super.onStart();
	}

	/**
	 * Sets up a BroadcastEvent listener, and issues the callback.
	 *
	 * @param responseId the responseId to listen for
	 * @param callback The callback to invoke
	 */
	public static void setupBroadcastListenerWithCallback(final String responseId, final IInvokeRalnevanWebViewCallback callback) {
		// Listens only for the shard's result action, on the local broadcast manager.
		IntentFilter filter = new IntentFilter();
		filter.addAction(RalnevanWebViewActivityShard.getBroadcastAction());

		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String incomingResponseId = intent.getStringExtra("responseId");
				// Broadcasts carrying another response id are ignored, so concurrent launches each
				// receive only their own result. The receiver unregisters after its first match;
				// if no match ever arrives, it stays registered.
				if (incomingResponseId != null && incomingResponseId.equals(responseId)) {
					MLog.v(TAG, "Received broadcast result for " + responseId);
					ArrayList<String> arr = intent.getStringArrayListExtra("array");
					interpretResultsAndCallBack(arr, callback);
					LocalBroadcastManager.getInstance(RalnevanImpl.__private.getContext()).unregisterReceiver(this);
				}
			}
		};

		LocalBroadcastManager.getInstance(RalnevanImpl.__private.getContext()).registerReceiver(receiver, filter);
	}

	private static void interpretResultsAndCallBack(ArrayList<String> arr, IInvokeRalnevanWebViewCallback callback) {
		// The first element is the status ordinal; a null or empty list yields -1, treated as
		// dismiss. A non-numeric value or an out-of-range ordinal is also treated as dismiss.
		int code = -1;
		try {
			code = (arr != null && arr.size() > 0) ? Integer.parseInt(arr.get(0)) : -1;
		} catch (NumberFormatException ex) {
			MLog.e(TAG, "Web view sent a status we didn't expect!");
		}
        // Range-checks against the enum size, so a code of -1 or one past the last constant falls
        // back to dismiss.
        DismissableAPIStatus status = (code >= 0 && code < DismissableAPIStatus.values().length) ? (DismissableAPIStatus.values()[code]) : DismissableAPIStatus.dismiss;

		switch(status)
		{
			case success:
				MLog.v(TAG, "Success!");
				callback.onComplete(DismissableAPIStatus.success, 0, null);
				break;
			case error:
			{
				// A missing description becomes "" and a missing code becomes "-1". For example, a
				// list holding only the error status gives code -1 with description "". A
				// non-numeric code such as "x" is logged and also reported as -1.
				String errorDesc = (arr != null && arr.size() > 1) ? arr.get(1) : "";
				String errorCode = (arr != null && arr.size() > 2) ? arr
						.get(2) : "-1";

				MLog.v(TAG, "Failure!");
				MLog.v(TAG, "   Error code: " + errorCode);
				MLog.v(TAG, "   Error desc: " + errorDesc);

				int parsedErrorCode = -1;

				try {
					parsedErrorCode = Integer.parseInt(errorCode);
				} catch (NumberFormatException ex) {
					MLog.e(TAG, "Web view sent an error code we didn't expect!" +
							" (" + errorCode + ")");
				}
				callback.onComplete(DismissableAPIStatus.error, parsedErrorCode, errorDesc);
				break;
			}
			// Covers dismiss and every other enum constant besides success and error, each
			// reported with code 0 and no description.
			default:
				callback.onComplete(DismissableAPIStatus.dismiss, 0, null);
				break;
		}
	}


	/**
	 * The result delivered to the launcher: errorCode and errorDescription are meaningful only for
	 * the error status.
	 */
	public interface IInvokeRalnevanWebViewCallback {
		public void onComplete(DismissableAPIStatus status, int errorCode, String errorDescription);
	}


}
