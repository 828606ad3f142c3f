/*
 * Handles a Ralnevan web view's browser-side events. Console messages go to MLog at a matching
 * level. Page progress drives a horizontal progress dialog and keeps the web view hidden until
 * loading reaches 100. JavaScript alert and confirm calls are shown as native dialogs. The shared
 * finished flag links the two ends of loading: if the progress dialog stops before the page
 * completed, the owning RalnevanWebDialog is cancelled and RalnevanWebManager is told the UI was
 * dismissed.
 */
package com.ralnevan.ww.android.ui.mobageweb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.util.MLog;

import java.util.HashMap;

public class RalnevanWebChromeClient extends WebChromeClient {

	private static final String TAG = RalnevanWebChromeClient.class
			.getSimpleName();

	private Activity activity;

	/**
	 * Cancelled when loading is abandoned before completion.
	 */
	private RalnevanWebDialog ralnevanWebDialog;

	private RalnevanWebProgressDialog progressDialog;

	/**
	 * Set once progress reaches 100; the progress dialog's onStop reads it to tell a normal finish
	 * from an early stop.
	 */
	private boolean finished = false;

	public RalnevanWebChromeClient(Activity activity, RalnevanWebDialog dialog) {
		this.activity = activity;
		this.ralnevanWebDialog = dialog;
		this.progressDialog = new RalnevanWebProgressDialog(activity);
		// Outside touches are ignored, but setCancelable(true) in the dialog still lets the back
		// key cancel it.
		this.progressDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		String message = consoleMessage.message();
		int line = consoleMessage.lineNumber();
		String source = consoleMessage.sourceId();
		String debugMessage = "RalnevanWeb : " + message + " -- From line "
				+ line + " of " + source;
		ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();
		if (level == ConsoleMessage.MessageLevel.ERROR) {
			MLog.e(TAG, debugMessage);
		} else if (level == ConsoleMessage.MessageLevel.WARNING) {
			MLog.w(TAG, debugMessage);
		} else {
			MLog.d(TAG, debugMessage);
		}
		// True marks the message as handled by this client.
		return true;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {

		this.progressDialog.setProgress(newProgress);

		if (newProgress == 100) {
			// Set before dismiss because dismissing the shown dialog triggers onStop, which would
			// otherwise report a dismissal.
			finished = true;
			this.progressDialog.dismiss();
			view.setVisibility(View.VISIBLE);
		} else {
			// The page stays hidden while only partly loaded.
			view.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean onJsAlert(WebView webView, String url, String message,
			JsResult result) {
		MLog.d(TAG, "alert : " + message);
		JSAlertDialog dialog = new JSAlertDialog(message, result);
		dialog.show();
		// True tells the WebView this client shows the dialog itself; the script stays blocked
		// until jsResult is confirmed or cancelled.
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView webView, String url, String message,
			JsResult result) {
		MLog.d(TAG, "confirm : " + message);
		JSConfirmDialog dialog = new JSConfirmDialog(message, result);
		dialog.show();
		return true;
	}

	public void showProgressBar() {
		// Posted to the UI thread, so callers on any thread can request it.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				progressDialog.show();
			}
		});
	}

	private class RalnevanWebProgressDialog extends ProgressDialog {

		public RalnevanWebProgressDialog(Context context) {
			super(context, android.R.style.Theme_Panel);
			setMessage(RalnevanImpl
					.getInstance()
					.getContext()
					.getString(
							RalnevanResource
									.getResourceString("ralnevan_loading_experience")));
			setIndeterminate(false);
			setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			setMax(100);
			setCancelable(true);
		}

		@Override
		protected void onStop() {
			// Runs on every stop, including back key and dismiss; only a stop before loading
			// finished ends the whole web session with a dismiss status.
			if (finished == false) {
				ralnevanWebDialog.cancel();
				HashMap<String, String> map = new HashMap<String, String>();
				map.put(RalnevanWebManager.KEY_STATUS,
						RalnevanWebManager.STATUS_DISMISS);
				RalnevanWebManager.resetRalnevanWeb(map);
			}
		}
	}

	private class JSAlertDialog extends AlertDialog implements
			DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

		JsResult jsResult;

		public JSAlertDialog(String message, JsResult result) {
			super(activity);
			jsResult = result;
			setTitle("Alert");
			setMessage(message);
			String ok = RalnevanImpl.getInstance().getContext()
					.getString(RalnevanResource.getResourceString("ralnevan_ok"));

			setButton(BUTTON_NEUTRAL, ok, this);
			setOnCancelListener(this);
		}

		/**
		 * An alert has only one outcome, so back or a touch outside also confirms.
		 */
		public void onCancel(DialogInterface dialog) {
			jsResult.confirm();
		}

		public void onClick(DialogInterface dialog, int which) {
			jsResult.confirm();
		}
	}

	private class JSConfirmDialog extends AlertDialog implements
			DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

		JsResult jsResult;

		public JSConfirmDialog(String message, JsResult result) {
			super(activity);
			jsResult = result;
			setTitle(RalnevanImpl
					.getInstance()
					.getContext()
					.getString(
							RalnevanResource.getResourceString("ralnevan_confirm")));
			setMessage(message);

			String ok = RalnevanImpl.getInstance().getContext()
					.getString(RalnevanResource.getResourceString("ralnevan_ok"));
			String cancel = RalnevanImpl
					.getInstance()
					.getContext()
					.getString(
							RalnevanResource.getResourceString("ralnevan_cancel"));
			setButton(BUTTON_POSITIVE, ok, this);
			setButton(BUTTON_NEGATIVE, cancel, this);
			setOnCancelListener(this);
		}

		/**
		 * Back or a touch outside is treated like the cancel button so the script receives false.
		 */
		public void onCancel(DialogInterface dialog) {
			jsResult.cancel();
		}

		public void onClick(DialogInterface dialog, int which) {
			// Positive resolves the script's confirm() with true and negative with false; any
			// other button id does nothing.
			if (which == AlertDialog.BUTTON_POSITIVE) {
				jsResult.confirm();
			} else if (which == AlertDialog.BUTTON_NEGATIVE) {
				jsResult.cancel();
			}
		}
	}

}
