/*
 * Stand-in for the Facebook SDK (a sign-in service that is not built here): com.facebook.SessionState,
 * the state a Session reports to its callbacks. Only the members this project calls; the
 * stand-in itself only ever reports CLOSED_LOGIN_FAILED.
 */
package com.facebook;

public enum SessionState {
	OPENED,
	OPENED_TOKEN_UPDATED,
	CLOSED_LOGIN_FAILED
}
