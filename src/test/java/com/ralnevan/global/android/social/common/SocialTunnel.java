package com.ralnevan.global.android.social.common;

import java.util.function.Consumer;

import testsupport.SignIn;

/** Java-side helper for the social tests: waiting for a callback. */
final class SocialTunnel {
	/** Runs a Java call whose callback fills r[1..], then r[0] with its status; returns r. */
	static Object[] await(Consumer<Object[]> call) throws Exception {
		final Object[] r = new Object[4];
		call.accept(r);
		SignIn.waitFor(() -> r[0] != null);
		return r;
	}
}
