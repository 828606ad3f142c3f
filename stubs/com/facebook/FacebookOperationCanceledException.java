/*
 * Stand-in for the Facebook SDK (a sign-in service that is not built here): com.facebook.FacebookOperationCanceledException,
 * an operation the user cancelled (every sign-in and dialog of the stand-in ends so). Only the members this project calls.
 */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
	private static final long serialVersionUID = 1L;

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
