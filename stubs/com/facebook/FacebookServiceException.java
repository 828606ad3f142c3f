/*
 * Stand-in for the Facebook SDK (a sign-in service that is not built here): com.facebook.FacebookServiceException,
 * an error answered by the Facebook service (the stand-in never raises it). Only the members this project calls.
 */
package com.facebook;

public class FacebookServiceException extends FacebookException {
	private static final long serialVersionUID = 1L;

	public FacebookServiceException(String message) {
		super(message);
	}
}
