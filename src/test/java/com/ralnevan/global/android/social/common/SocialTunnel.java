package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.lang.CancelableAPIStatus;

import java.util.function.Consumer;

import platformserver.PlatformServer;
import testsupport.SignIn;

/** Java-side helpers for the social tests: waiting for a callback, and a second user's login. */
final class SocialTunnel {
	/** Runs a Java call whose callback fills r[1..], then r[0] with its status; returns r. */
	static Object[] await(Consumer<Object[]> call) throws Exception {
		final Object[] r = new Object[4];
		call.accept(r);
		SignIn.waitFor(() -> r[0] != null);
		return r;
	}

	/** Logs the SDK in as this user (registered if new) without a server reset; returns its id. */
	static String logIn(String gamertag) throws Exception {
		if (PlatformServer.findUserId(gamertag) == null) {
			PlatformServer.registerUser(gamertag, gamertag + "@example.com", SignIn.PASSWORD);
		}
		final Object[] status = new Object[1];
		RalnevanImpl.__private.newSessionHandler().loginWithUsernameAndPassword(gamertag, SignIn.PASSWORD,
				(s, error, data, credentials, cookies) -> status[0] = s);
		SignIn.waitFor(() -> status[0] != null);
		if (status[0] != CancelableAPIStatus.success) {
			throw new AssertionError("login failed for " + gamertag);
		}
		return PlatformServer.findUserId(gamertag);
	}
}
