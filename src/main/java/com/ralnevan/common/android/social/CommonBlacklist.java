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
		 * totalCount and startIndex echo the paging state so the caller can request the next page.
		 */
		public void onComplete(final SimpleAPIStatus status, final Error error, final List<String> userIds, final int totalCount, final int startIndex);
	}
	
	/**
	 * Pairs userIdA with userIdB. Paging values are forwarded without validation.
	 */
	public static void checkBlacklist(String userIdA, String userIdB, int pageSize, int startIndex, final IRalnevanHttpClientFactory moHTTPClientFactory, final String appServerURL, final String baseWebServerURL, ICheckBlacklistCallback callback) {
		WWBlacklist.checkBlacklist(userIdA, userIdB, pageSize, startIndex, moHTTPClientFactory, appServerURL, baseWebServerURL, callback);
	}

	/**
	 * Gives a single yes/no answer for the pair, with no paging.
	 */
	public static void isBlockedUser(final String userIdA, final String userIdB, final IRalnevanHttpClientFactory moHTTPClientFactory, final String appServerURL, final String baseWebViewURL, final IIsBlockedUserCallback callback) {
		WWBlacklist.isBlockedUser(userIdA, userIdB, moHTTPClientFactory, appServerURL, baseWebViewURL, callback);
	}
}
