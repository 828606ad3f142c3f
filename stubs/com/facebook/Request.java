/*
 * Stand-in for the Facebook SDK (a sign-in service that is not built here): com.facebook.Request,
 * a Graph API request. The stand-in never signs in, so no request reaches Facebook: each one
 * answers, on the main thread, with an error. Only the members this project calls.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Request {
	/**
	 * The code and message every request of the stand-in answers with.
	 */
	static final int ERROR_CODE_NOT_SIGNED_IN = 190;
	static final String ERROR_MESSAGE_NOT_SIGNED_IN = "No Facebook session: this stand-in never signs in";

	private final Callback callback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.callback = callback;
	}

	public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
		return new Request(session, graphPath, null, HttpMethod.GET, callback);
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(new Response(new FacebookRequestError(ERROR_CODE_NOT_SIGNED_IN, ERROR_MESSAGE_NOT_SIGNED_IN)));
			}
		});
	}
}
