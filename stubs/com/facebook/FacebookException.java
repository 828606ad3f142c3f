/*
 * Stand-in for the Facebook SDK (a sign-in service that is not built here): com.facebook.FacebookException,
 * the base of the SDK's unchecked exceptions. Only the members this project calls.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookException(String message) {
		super(message);
	}
}
