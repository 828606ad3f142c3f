/*
 * Stand-in for the Facebook SDK (a sign-in service that is not built here): com.facebook.Session,
 * a Facebook sign-in session. The stand-in never signs in: a session is never open, an open
 * request ends at once closed (CLOSED_LOGIN_FAILED) with a FacebookOperationCanceledException,
 * and a token is only ever one its TokenCachingStrategy already held; without one it is empty, as
 * the SDK's own empty token is. Only the members this project calls.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Session {
	private static volatile Session activeSession;

	private final TokenCachingStrategy tokenCachingStrategy;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private String accessToken = "";
	private Date expirationDate;
	private List<String> permissions = new ArrayList<String>();
	private boolean closed;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private Session(TokenCachingStrategy tokenCachingStrategy) {
		this.tokenCachingStrategy = tokenCachingStrategy;
		Bundle cache = (null == tokenCachingStrategy) ? null : tokenCachingStrategy.load();
		if ((null != cache) && (null != TokenCachingStrategy.getToken(cache))) {
			accessToken = TokenCachingStrategy.getToken(cache);
			expirationDate = new Date(TokenCachingStrategy.getExpirationMilliseconds(cache));
			if (null != TokenCachingStrategy.getPermissions(cache)) {
				permissions = TokenCachingStrategy.getPermissions(cache);
			}
		}
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public boolean isOpened() {
		return false;
	}

	public boolean isClosed() {
		return closed;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	/**
	 * A session that was never authorized has no authorization bundle.
	 */
	public Bundle getAuthorizationBundle() {
		return null;
	}

	public void addCallback(StatusCallback callback) {
		synchronized (callbacks) {
			callbacks.add(callback);
		}
	}

	/**
	 * No sign-in is possible, so the request ends at once as a cancelled login: the session is
	 * closed and the request's callback and the session's callbacks are told so.
	 */
	public void openForRead(OpenRequest openRequest) {
		closed = true;
		FacebookOperationCanceledException cancel = new FacebookOperationCanceledException("Facebook login cancelled: this stand-in never signs in");
		List<StatusCallback> toCall = new ArrayList<StatusCallback>();
		if (null != openRequest.callback) {
			toCall.add(openRequest.callback);
		}
		synchronized (callbacks) {
			toCall.addAll(callbacks);
		}
		for (StatusCallback callback : toCall) {
			callback.call(this, SessionState.CLOSED_LOGIN_FAILED, cancel);
		}
	}

	public void requestNewReadPermissions(NewPermissionsRequest newPermissionsRequest) {
		throw new UnsupportedOperationException("Session is not open: this stand-in never opens one");
	}

	public void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
		throw new UnsupportedOperationException("Session is not open: this stand-in never opens one");
	}

	/**
	 * The stand-in starts no login activity, so no activity result is its own.
	 */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		closed = true;
		accessToken = "";
		expirationDate = null;
		if (null != tokenCachingStrategy) {
			tokenCachingStrategy.clear();
		}
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback statusCallback) {
			callback = statusCallback;
			return this;
		}

		public OpenRequest setRequestCode(int requestCode) {
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}
	}

	public static class NewPermissionsRequest {
		public NewPermissionsRequest(Activity activity, List<String> permissions) {
		}
	}

	public static class Builder {
		private TokenCachingStrategy tokenCachingStrategy;

		public Builder(Context context) {
		}

		public Builder setTokenCachingStrategy(TokenCachingStrategy strategy) {
			tokenCachingStrategy = strategy;
			return this;
		}

		public Session build() {
			return new Session(tokenCachingStrategy);
		}
	}
}
