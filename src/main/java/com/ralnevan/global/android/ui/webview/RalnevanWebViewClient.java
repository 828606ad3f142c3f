package com.ralnevan.global.android.ui.webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.global.android.util.MLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.StringTokenizer;

/**
 * WebViewClient implementation specialized for the Ralnevan UI.
 * 
 * <p>This class handles the communication from the web (JavaScript) to the Android system by providing a
 * {@link RalnevanWebViewClient#shouldOverrideUrlLoading(WebView, String)} implementation that will intercept and
 * conditionally handle "Ralnevan requests" from the web.
 * 
 *
 */
/* package */class RalnevanWebViewClient extends WebViewClient {
	/**
	 * LogCat support
	 */
	private static final String TAG = "RalnevanWebViewClient";

	/**
	 * RalnevanWebViewClientCallback interface definition.
	 * 
	 * <p>This interface is used by RalnevanWebViewClient in order to send events back to the Activity that hosts the
	 * RalnevanWebView.
	 *
	 */
	public static interface IRalnevanWebViewClientCallback {
		/**
		 * Called when this RalnevanWebViewClient intercepts messages sent from the web to the application.
		 * 
		 * @param messages the messages that should be forwarded to the {@link TunnelClient}.
		 */
		public void onSendMessageToTunnelClient(String messages);

		/**
		 * Called when this RalnevanWebViewClient encounters an error while trying to load the expected web content.
		 * 
		 * @param errorCode a numeric value representing the error that occurred
		 * @param description a human-readable message describing the error, for logging purposes
		 */
		public void onReceivedError(int errorCode, String description);
	}

	/**
	 * WebView request scheme for system level support.
	 */
	private static final String RALNEVAN_BRIDGE_PROTOCOL = "mbg-bridge";

	/**
	 * The callback handler to use to notify the owner of an active {@link RalnevanWebView}.
	 */
	private IRalnevanWebViewClientCallback mCallback = null;

	/**
	 * Constructor.
	 * 
	 * This class requires a callback handler to be able to send events back to the activity that hosts the
	 * RalnevanWebView.
	 * 
	 * @param callback the callback instance to use for sending back events to the activity. Cannot be null.
	 */
	public RalnevanWebViewClient(IRalnevanWebViewClientCallback callback) {
		super();
		mCallback = callback;

		if (mCallback == null) {
			throw new RuntimeException("Callback for RalnevanWebViewClient is null!");
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		// Every navigation the page starts passes through here, so the full URL, including any
		// bridge payload, reaches the verbose log.
		MLog.v(TAG, "WebView request: " + url);

		// Handle special protocols: the scheme is the part of the URL before the first ':'.
		StringTokenizer stringTokenizer = new StringTokenizer(url, ":");

		// The scheme is compared case-insensitively, so "MBG-BRIDGE:" and "Mailto:" are matched
		// the same way as their lower-case forms.
		String scheme = stringTokenizer.nextToken();
		if (RALNEVAN_BRIDGE_PROTOCOL.equalsIgnoreCase(scheme)) {
			// Ralnevan message request handling
			String encoded = stringTokenizer.hasMoreTokens() ? stringTokenizer.nextToken() : "";
			// The payload is the token after the first ':' and stops at the next ':', so a raw
			// colon inside the message cuts it short; senders must percent-encode colons.
			String decoded = null;

			// The first three decoded characters are an encoding marker and are dropped; a decoded
			// payload shorter than three characters is handled as a failed request.
			try {
				// Decode the encoded message.
				decoded = URLDecoder.decode(encoded, "utf-8");

				// We don't need the character encoding marker to be part of the resulting string.
				decoded = decoded.substring(3);
			} catch (UnsupportedEncodingException uee) {
				MLog.e(TAG, "Unsupported encoding.");
				// The router is unblocked on the failure path as well, so the page never stays
				// waiting on a bridge request that was not delivered.
				unblockRouter(view);
				return true;
			} catch (IllegalArgumentException | IndexOutOfBoundsException e) {
				MLog.e(TAG, "Malformed bridge request.");
				unblockRouter(view);
				return true;
			}

			MLog.v(TAG, "Ralnevan request with messages: " + decoded);
			mCallback.onSendMessageToTunnelClient(decoded);

			// Unblocking runs after the message is handed to the callback, so the page may change
			// location again only once its message has been delivered.
			unblockRouter(view);

			// The request was for the Ralnevan bridge, so return "true" and do not ask WebView to handle it.
			return true;
		} else if ("mailto".equalsIgnoreCase(scheme)) {
			// Open the native application that can handle mailto: links
			return handleUrlWithApplication(view.getContext(), url);
		}

		// Every other scheme, http and https included, falls through to the default WebView
		// handling.
		return super.shouldOverrideUrlLoading(view, url);
	}

	/**
	 * Tries to open the native application that can handle the provided URL.
	 * 
	 * @param context the context to use to open the application
	 * @param url the URL that the application should open
	 * @return true if the native application was opened successfully or false if it was not.
	 */
	public static boolean handleUrlWithApplication(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// The browsable category restricts the lookup to activities that declare they accept links
		// opened from a browser.
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		// The browser application id extra is set to this package name; it is an extra on the
		// intent and never changes which activity is chosen.
		intent.putExtra("com.android.browser.application_id", context.getPackageName());

		boolean success = false;

		try {
			// With no matching activity, false goes back to shouldOverrideUrlLoading, which lets
			// the WebView try to load the mailto URL itself.
			context.startActivity(intent);
			success = true;
		} catch (ActivityNotFoundException exception) {
			// do nothing, leave success false
		}

		return success;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// Report errors that prevent loading the web content.
		mCallback.onReceivedError(errorCode, description);

		// The host callback is notified first and the default WebViewClient handling runs
		// afterward.
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	/**
	 * Unblocks the HTML Router.
	 * 
	 * @param webView the webView to unblock the Router on
	 */
	private void unblockRouter(WebView webView) {
		webView.loadUrl("javascript:Router.unblockLocationChange();");
	}

}
