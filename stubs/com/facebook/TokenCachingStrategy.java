/*
 * Stand-in for the Facebook SDK (a sign-in service that is not built here): com.facebook.TokenCachingStrategy,
 * where a Session keeps its token. The static helpers read and write the token fields of a
 * Bundle. Only the members this project calls.
 */
package com.facebook;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public abstract class TokenCachingStrategy {
	private static final String TOKEN_KEY = "com.facebook.TokenCachingStrategy.Token";
	private static final String EXPIRATION_KEY = "com.facebook.TokenCachingStrategy.ExpirationMilliseconds";
	private static final String PERMISSIONS_KEY = "com.facebook.TokenCachingStrategy.Permissions";
	private static final String LAST_REFRESH_KEY = "com.facebook.TokenCachingStrategy.LastRefreshMilliseconds";
	private static final String SOURCE_KEY = "com.facebook.TokenCachingStrategy.AccessTokenSource";

	public abstract Bundle load();

	public abstract void save(Bundle bundle);

	public abstract void clear();

	public static void putToken(Bundle bundle, String value) {
		bundle.putString(TOKEN_KEY, value);
	}

	public static String getToken(Bundle bundle) {
		return bundle.getString(TOKEN_KEY);
	}

	public static void putExpirationMilliseconds(Bundle bundle, long value) {
		bundle.putLong(EXPIRATION_KEY, value);
	}

	public static long getExpirationMilliseconds(Bundle bundle) {
		return bundle.getLong(EXPIRATION_KEY);
	}

	public static void putPermissions(Bundle bundle, List<String> value) {
		bundle.putStringArrayList(PERMISSIONS_KEY, (null == value) ? null : new ArrayList<String>(value));
	}

	public static List<String> getPermissions(Bundle bundle) {
		return bundle.getStringArrayList(PERMISSIONS_KEY);
	}

	public static void putLastRefreshMilliseconds(Bundle bundle, long value) {
		bundle.putLong(LAST_REFRESH_KEY, value);
	}

	public static long getLastRefreshMilliseconds(Bundle bundle) {
		return bundle.getLong(LAST_REFRESH_KEY);
	}

	public static void putSource(Bundle bundle, AccessTokenSource value) {
		bundle.putSerializable(SOURCE_KEY, value);
	}

	public static AccessTokenSource getSource(Bundle bundle) {
		return (AccessTokenSource) bundle.getSerializable(SOURCE_KEY);
	}
}
