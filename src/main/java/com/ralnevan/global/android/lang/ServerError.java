package com.ralnevan.global.android.lang;

import com.ralnevan.annotations.proguard.PublicAPI;

/** An error reported by the server: its own code and message. */
@PublicAPI
public class ServerError extends Error {

	private static final long serialVersionUID = 1L;

	public ServerError(int code, String description) {
		super(code, description);
	}

	public ServerError(int code, String description, Throwable cause) {
		super(code, description, cause);
	}
}
