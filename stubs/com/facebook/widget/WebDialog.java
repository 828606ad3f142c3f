/*
 * Stand-in for the Facebook SDK (a sign-in service that is not built here):
 * com.facebook.widget.WebDialog, the feed and requests dialogs. The stand-in never signs in, so
 * a dialog shows nothing and ends at once cancelled (no values, a
 * FacebookOperationCanceledException). Only the members this project calls.
 */
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog {
	private final OnCompleteListener listener;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private WebDialog(OnCompleteListener listener) {
		this.listener = listener;
	}

	public void show() {
		if (null != listener) {
			listener.onComplete(null, new FacebookOperationCanceledException("Facebook dialog cancelled: this stand-in never signs in"));
		}
	}

	public static class FeedDialogBuilder {
		private OnCompleteListener listener;

		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(listener);
		}
	}

	public static class RequestsDialogBuilder {
		private OnCompleteListener listener;

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(listener);
		}
	}
}
