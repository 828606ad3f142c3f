/*
 * Asks WWBlacklist whether one user has blocked another, and lists blacklist entries a page at a
 * time. Every argument and the caller's callback are forwarded unchanged. Results come back only
 * through the callbacks: a boolean for the single check, or a page of user ids with its total
 * count and start index.
 */
package com.ralnevan.common.android.social;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.ww.android.network.IRalnevanHttpClientFactory;
import com.ralnevan.ww.android.social.WWBlacklist;

import java.util.List;

/**
 * <p>Handles blacklisted or blocked users on Ralnevan.</p>
 */
@PrivateAPI
public class CommonBlacklist {
	
	@PrivateAPI
	public interface IIsBlockedUserCallback {
		public void onComplete(final SimpleAPIStatus status, final Error error, final boolean blocked);
	}
	
	@PrivateAPI
	public interface ICheckBlacklistCallback {
		/**
		 * With startIndex 0 and 20 ids returned out of a totalCount of 45, a caller would ask next
		 * from 20.
		 */
		public void onComplete(final SimpleAPIStatus status, final Error error, final List<String> userIds, final int totalCount, final int startIndex);
	}
	
	/**
	 * Pairs userId with targetUserId. Paging values are forwarded without validation.
	 */
	public static void checkBlacklist(String userId, String targetUserId, int pageSize, int startIndex, final IRalnevanHttpClientFactory moHTTPClientFactory, final String appServerURL, final String baseWebServerURL, ICheckBlacklistCallback callback) {
		WWBlacklist.checkBlacklist(userId, targetUserId, pageSize, startIndex, moHTTPClientFactory, appServerURL, baseWebServerURL, callback);
	}

	/**
	 * Takes no paging values and forwards the callback as it is.
	 */
	public static void isBlockedUser(final String userId, final String targetUserId, final IRalnevanHttpClientFactory moHTTPClientFactory, final String appServerURL, final String baseWebViewURL, final IIsBlockedUserCallback callback) {
		WWBlacklist.isBlockedUser(userId, targetUserId, moHTTPClientFactory, appServerURL, baseWebViewURL, callback);
	}
}
