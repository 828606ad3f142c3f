package com.ralnevan.ww.android.network.lang;

/** Checked exception for credentials that cannot be used to build a client. */
public class InvalidCredentialsConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidCredentialsConfigurationException() {
		super("Invalid credentials configuration.");
	}

	public InvalidCredentialsConfigurationException(String message) {
		super(message);
	}
}
