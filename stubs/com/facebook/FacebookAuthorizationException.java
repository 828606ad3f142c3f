/*
 * Stand-in for the Facebook SDK (a sign-in service that is not built here): com.facebook.FacebookAuthorizationException,
 * a failed authorization (the stand-in never raises it). Only the members this project calls.
 */
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
	private static final long serialVersionUID = 1L;

	public FacebookAuthorizationException(String message) {
		super(message);
	}
}
