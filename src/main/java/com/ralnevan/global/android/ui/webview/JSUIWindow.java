/*
 * Native side of the page's JSUIWindow calls. forTunnelMessage parses the positional parameter
 * array and dispatches by method name to a static method. Most of those methods hand off to one
 * static arch object installed with setArch. That object is shared by every caller and every
 * activity, and the last setArch call wins. Each method that reads the arch does nothing while it
 * is null, and openURL is also gated on it even though it only starts an activity. removeTab and
 * setOpaque have empty bodies.
 */
package com.ralnevan.global.android.ui.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ralnevan.global.android.util.MLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native implementations of the JSUIWindow JavaScript API.
 *
 */
public class JSUIWindow {
	private static final String TAG = "JSUIWindow";

	/**
	 * Static, so one arch serves all pages; null until setArch is called.
	 */
	private static RalnevanWebViewArchFactory.IRalnevanWebViewArch mArch = null;

	public static void setArch(RalnevanWebViewArchFactory.IRalnevanWebViewArch arch) {
		mArch = arch;
	}

	static RalnevanWebViewArchFactory.IRalnevanWebViewArch getTunnelClient() {
		return mArch;
	}

	/**
	 * Entry for the page's JSUIWindow messages, handed over by MBJSAPITunnel by method name. The
	 * arguments come by position in "parameterValues", in the order of the methods below; an
	 * unknown method is only logged.
	 */
	public static void forTunnelMessage(Activity activity, String method, JSONObject msg) {
		// A missing parameterValues key becomes an empty array, so the positional lookups below
		// yield null, or false for booleans. Malformed JSON is logged and the whole call is
		// dropped.
		JSONArray p;
		try {
			p = new JSONArray(msg.optString("parameterValues", "[]"));
		} catch (JSONException e) {
			MLog.e(TAG, "Failed to get parameters for JSUIWindow." + method + ": " + e.getMessage());
			return;
		}
		if ("popExperience".equals(method)) {
			popExperience(activity);
		} else if ("presentExperienceWithOptions".equals(method)) {
			// Missing positions arrive as null instead of throwing, so the arch must accept null
			// experience names and options.
			presentExperienceWithOptions(activity, p.optString(0, null), p.optJSONObject(1));
		} else if ("presentExperienceWithTabAndOptions".equals(method)) {
			presentExperienceWithTabAndOptions(activity, p.optString(0, null), p.optJSONObject(1), p.optString(2, null), p.optJSONObject(3));
		} else if ("presentTabWithOptions".equals(method)) {
			presentTabWithOptions(activity, p.optString(0, null), p.optJSONObject(1));
		} else if ("presentPageWithKey".equals(method)) {
			presentPageWithKey(activity, p.optString(0, null));
		} else if ("dismissWindow".equals(method)) {
			dismissWindow(activity);
		} else if ("dismissAndReturnArrayToNative".equals(method)) {
			// Keeps JSON nulls as Java null, because optString would turn them into the text
			// "null". For example, ["a", null] becomes the list "a", null. A missing or non-array
			// first argument gives an empty list.
			JSONArray a = p.optJSONArray(0);
			List<String> arr = new ArrayList<String>();
			for (int i = 0; a != null && i < a.length(); i++) {
				arr.add(a.isNull(i) ? null : a.optString(i));
			}
			dismissAndReturnArrayToNative(activity, arr);
		} else if ("setOpaque".equals(method)) {
			// A missing or non-boolean argument reads as false.
			setOpaque(activity, p.optBoolean(0));
		} else if ("removeTab".equals(method)) {
			removeTab(activity);
		} else if ("documentLoaded".equals(method)) {
			documentLoaded(activity);
		} else if ("quitApplication".equals(method)) {
			quitApplication(activity);
		} else if ("openURL".equals(method)) {
			openURL(activity, p.optString(0, null));
		} else {
			MLog.e(TAG, "No handler for JSUIWindow." + method);
		}
	}

	public static void removeTab(Activity activity) {
	}

	public static void popExperience (Activity activity) {
		if (mArch != null) {
			mArch.popExperience();
		}
	}

	public static void presentExperienceWithOptions (Activity activity, String experience, JSONObject options) {
		if (mArch != null) {
			mArch.presentExperienceWithOptions(activity, experience, options);
		}
	}
	public static void presentExperienceWithTabAndOptions (Activity activity, String experience, JSONObject experienceOptions, String tab, JSONObject tabOptions) {
		if (mArch != null) {
			mArch.presentExperienceWithTabAndOptions(activity, experience, experienceOptions, tab, tabOptions);
		}
	}

	public static void presentTabWithOptions(Activity activity, String tab, JSONObject options) {
		if (mArch != null) {
			mArch.presentTabWithOptions(activity, tab, options);
		}
	}

	public static void presentPageWithKey(Activity activity, String key) {
		if (mArch != null) {
			mArch.presentPageWithKey(activity, key);
		}
	}

	/**
	 * Sends the shard's default dismiss message, whereas dismissAndReturnArrayToNative sends the
	 * array supplied by the page.
	 */
	public static void dismissWindow(Activity activity) {
		if (mArch != null) {
			mArch.requestDismiss(RalnevanWebViewActivityShard.createDismissMessageArray());
		}
	}

	public static void dismissAndReturnArrayToNative(Activity activity, List<String> arr) {
		if (mArch != null) {
			// Copies into a new list, so later changes to the caller's list do not reach the arch.
			mArch.requestDismiss(new ArrayList<String>(arr));
		}
	}

	public static void setOpaque (Activity activity, boolean shouldBeOpaque) {
	}

	/**
	 * The page's load notice reaches the arch as documentReadyPing.
	 */
	public static void documentLoaded(Activity activity) {
		if (mArch != null) {
			mArch.documentReadyPing();
		}
	}

	public static void quitApplication(Activity activity) {
		if (mArch != null) {
			mArch.requestQuit(activity);
		}
	}

	public static void openURL (Activity activity, String url) {
		if (mArch != null) {
			// Hands the URL to whatever activity handles ACTION_VIEW, so it opens outside this
			// WebView.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(browserIntent);
		}
	}
}
