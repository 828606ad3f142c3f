/*
 * Stand-in for the Facebook SDK (a sign-in service that is not built here): com.facebook.FacebookRequestError,
 * the error a Graph request answers with. Only the members this project calls.
 */
package com.facebook;

public class FacebookRequestError {
	private final int errorCode;
	private final String errorMessage;

	FacebookRequestError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
