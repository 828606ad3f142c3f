/*
 * Keeps one web UI session at a time with the static ralnevanUIVisible flag and the callback held
 * for it. While a session runs, openRalnevanWeb refuses with an already-showing error. Otherwise
 * it marks the session open and, on the UI thread, posts a visible notification, stores the
 * callback and shows a RalnevanWebDialog. resetRalnevanWeb turns the result map into a status and
 * error, posts the hidden notification, calls the stored callback and then clears both the
 * callback and the flag, so a new session can open.
 */
package com.ralnevan.ww.android.ui.mobageweb;

import android.app.Activity;
import android.content.Intent;

import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.notification.RalnevanNotificationsImpl;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.util.MLog;

import java.util.HashMap;

/**
 * Static coordinator allowing a single Ralnevan web UI at a time; openRalnevanWeb sets it visible and
 * resetRalnevanWeb must be called to end it and deliver the callback.
 */
public class RalnevanWebManager {

	private static final String TAG = RalnevanWebManager.class.getSimpleName();

	/**
	 * Cleared only by resetRalnevanWeb or when the target activity is already finishing.
	 */
	private static boolean ralnevanUIVisible = false;

	/**
	 * Stored when the dialog is shown and cleared right after being invoked, so each session's
	 * callback runs at most once.
	 */
	private static IOpenRalnevanWebCallback callback;

	static final String KEY_STATUS = "status";

	static final String STATUS_SUCCESS = "success";

	static final String STATUS_DISMISS = "dismiss";

	static final String STATUS_ERROR = "error";

	private static ActivityResultHandler activityResultHandler;

	public enum Action {
		TEST, PROMOTIONS, LOGIN, LOGOUT, USER_UPGRADE, BANK, DEBIT, PROFILE, COMMUNITY;

		/**
		 * Each of the nine constants maps to its URL path segment, for example USER_UPGRADE to
		 * "userUpgrade" and TEST to "nativeTest"; a null action throws NullPointerException.
		 */
		static String getValue(Action ui) {
			String ret = "";
			ret = ui.equals(TEST) ? "nativeTest" : ui.equals(PROMOTIONS) ? "promotions"
					: ui.equals(LOGOUT) ? "logout" : ui.equals(LOGIN) ? "login"
							: ui.equals(DEBIT) ? "debit" : ui
									.equals(USER_UPGRADE) ? "userUpgrade" : ui
									.equals(BANK) ? "bank" : ui.equals(PROFILE) ? "profile"
									: ui.equals(COMMUNITY) ? "community" : "";
			return ret;
		}
	}

	public static synchronized void openRalnevanWeb(Activity activity,
			Action action, HashMap<String, String> params,
			IOpenRalnevanWebCallback callback) {
		// Shows the progress spinner by default.
		openRalnevanWeb(activity, action, params, true, callback);
	}

	public static synchronized void openRalnevanWeb(final Activity activity,
			final Action action, final HashMap<String, String> params,
			final boolean spinner, final IOpenRalnevanWebCallback callback) {

		if (ralnevanUIVisible) {
			MLog.d(TAG, "Already RalnevanWeb instance is running.");
			// The running session and its callback are left untouched; only the new caller gets
			// the error.
			if (callback != null) {
				MLog.e(TAG, "Arealdy running Ralnevan UI.");
				com.ralnevan.global.android.lang.Error error = new com.ralnevan.global.android.lang.Error(
						ErrorMap.UI_ACTIVITY_ALREADY_SHOWING);
				callback.onComplete(DismissableAPIStatus.error, error, null);
			}
		} else {
			// The visible flag is set before posting the runnable, so a second open queued before
			// it runs fails this check.
			ralnevanUIVisible = true;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// The activity may have started finishing while the runnable was queued; then
					// the flag is released and the caller gets UNKNOWN_ERROR instead.
					if (!activity.isFinishing()) {
						ralnevanUIVisible = true;

						RalnevanNotificationsImpl.RalnevanUIVisibleImpl notification = (RalnevanNotificationsImpl.RalnevanUIVisibleImpl) Notification.__private
								.notification("RalnevanUIVisible");
						notification.setVisible(true);
						com.ralnevan.global.android.notification.NotificationCenter.__private
								.getInstance().postNotification(notification);
						// The callback is stored only here, so a session that never reaches this
						// point has no callback for resetRalnevanWeb to call.
						RalnevanWebManager.callback = callback;
						RalnevanWebDialog ralnevanWebDialog = new RalnevanWebDialog(
								activity, action, params, spinner);
						ralnevanWebDialog.show();
					} else {
						ralnevanUIVisible = false;
						if (callback != null) {
							com.ralnevan.global.android.lang.Error error = new com.ralnevan.global.android.lang.Error(
									ErrorMap.UNKNOWN_ERROR);
							callback.onComplete(DismissableAPIStatus.error, error,
									null);
						}
					}
				}
			});
		}
	}

	public static synchronized void resetRalnevanWeb(HashMap<String, String> map) {
		DismissableAPIStatus status = null;
		com.ralnevan.global.android.lang.Error error = null;
		// A null map gives error UNKNOWN_ERROR, a missing status gives error INVALID_URL_RESPONSE,
		// and an unrecognised status leaves status null.
		if (map != null) {
			String s = map.get(KEY_STATUS);
			if (s != null) {
				if (s.equals(STATUS_SUCCESS)) {
					status = DismissableAPIStatus.success;
				} else if (s.equals(STATUS_DISMISS)) {
					status = DismissableAPIStatus.dismiss;
				} else if (s.equals(STATUS_ERROR)) {
					status = DismissableAPIStatus.error;
				}
			} else {
				status = DismissableAPIStatus.error;
				error = new com.ralnevan.global.android.lang.Error(
						ErrorMap.INVALID_URL_RESPONSE);
			}
			String _error = map.get("error");
			if (_error != null && !"".equals(_error)) {
				// The error value must be numeric, or parseInt throws NumberFormatException. For
				// {"status":"dismiss","error":"20003"} the status becomes error and the error is
				// the ErrorMap entry with code 20003, or UNKNOWN_ERROR if none matches.
				int errorCode = Integer.parseInt(_error);
				// Every entry is scanned, so if several share the code the last one wins.
				for (ErrorMap em : ErrorMap.values()) {
					if (em.getCode() == errorCode) {
						error = new com.ralnevan.global.android.lang.Error(em);
					}
				}
				// A default is filled in only when neither the code lookup nor the missing-status
				// branch produced an error.
				if (error == null) {
					error = new com.ralnevan.global.android.lang.Error(
							ErrorMap.UNKNOWN_ERROR);
				}
				status = DismissableAPIStatus.error;
			}
		} else {
			error = new com.ralnevan.global.android.lang.Error(
					ErrorMap.UNKNOWN_ERROR);
			status = DismissableAPIStatus.error;
		}

		RalnevanNotificationsImpl.RalnevanUIVisibleImpl notification = (RalnevanNotificationsImpl.RalnevanUIVisibleImpl) Notification.__private
				.notification("RalnevanUIVisible");
		notification.setVisible(false);
		com.ralnevan.global.android.notification.NotificationCenter.__private
				.getInstance().postNotification(notification);
		if (callback != null) {
			callback.onComplete(status, error, map);
		}
		// Clearing the callback and flag last lets a later openRalnevanWeb start a new session.
		callback = null;
		ralnevanUIVisible = false;
	}

	public static boolean handleActivityResult(int requestcode,
			int resultcode, Intent intent) {
		boolean handled = false;
		// While a session is open this returns true even when no handler is registered, in which
		// case the result is dropped.
		if (ralnevanUIVisible) {
			if (activityResultHandler != null) {
				activityResultHandler.onActivityResult(requestcode, resultcode,
						intent);
			}
			handled = true;
		}
		return handled;
	}

	/**
	 * Package-private, so only classes in this package can register for forwarded results.
	 */
	static void setActivityResultHandler(ActivityResultHandler handler) {
		activityResultHandler = handler;
	}

	public interface IOpenRalnevanWebCallback {

		public void onComplete(DismissableAPIStatus success,
				com.ralnevan.global.android.lang.Error error,
				HashMap<String, String> returnParams);
	}

	public static boolean isRalnevanUIVisible() {
		return ralnevanUIVisible;
	}

	interface ActivityResultHandler {

		public void onActivityResult(int requestCode, int resultCode,
				Intent intent);
	}
}
