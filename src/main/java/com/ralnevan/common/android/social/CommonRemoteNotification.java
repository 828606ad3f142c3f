/*
 * Sends a remote notification to a user, and reads or sets whether remote notifications are
 * enabled. Each call goes to the matching WWRemoteNotification method with all arguments and the
 * callback unchanged. Unlike CommonLeaderboard, the client factory comes after the two URLs here.
 * Each callback interface extends its RemoteNotification counterpart.
 */
package com.ralnevan.common.android.social;

import com.ralnevan.global.android.data.RemoteNotificationPayload;
import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.RemoteNotification;
import com.ralnevan.ww.android.network.IRalnevanHttpClientFactory;
import com.ralnevan.ww.android.social.WWRemoteNotification;

public class CommonRemoteNotification {

	public interface ISendCallback extends RemoteNotification.ISendCallback {
		public void onComplete(final SimpleAPIStatus status, final Error error, final RemoteNotificationResponse data);
	}

	/**
	 * The userId and payload are passed on as they are, and the server's reply comes back as a
	 * RemoteNotificationResponse.
	 */
	public static void send(final String userId, final RemoteNotificationPayload payload, final String appServerURL, final String baseWebViewURL, final IRalnevanHttpClientFactory moHTTPClientFactory, final ISendCallback callback) {
		WWRemoteNotification.send(userId, payload, appServerURL, baseWebViewURL, moHTTPClientFactory, callback);
	}

	public interface IGetRemoteNotificationsEnabledCallback extends RemoteNotification.IGetRemoteNotificationsEnabledCallback {
		public void onComplete(final SimpleAPIStatus status, final Error error, final boolean enabled);
	}

	/**
	 * Takes no user id, so the setting read is the one for the current request's credentials.
	 */
	public static void getRemoteNotificationsEnabled(final String appServerURL, final String baseWebViewURL, final IRalnevanHttpClientFactory moHTTPClientFactory, final IGetRemoteNotificationsEnabledCallback callback) {
		WWRemoteNotification.getRemoteNotificationsEnabled(appServerURL, baseWebViewURL, moHTTPClientFactory, callback);
	}

	public interface ISetRemoteNotificationsEnabledCallback extends RemoteNotification.ISetRemoteNotificationsEnabledCallback {
		public void onComplete(final SimpleAPIStatus status, final Error error);
	}

	/**
	 * The flag is forwarded unchanged, and the callback gets only a status and an error.
	 */
	public static void setRemoteNotificationsEnabled(final boolean enabled, final String appServerURL, final String baseWebViewURL, final IRalnevanHttpClientFactory moHTTPClientFactory, final ISetRemoteNotificationsEnabledCallback callback) {
		WWRemoteNotification.setRemoteNotificationsEnabled(enabled, appServerURL, baseWebViewURL, moHTTPClientFactory, callback);
	}
}
