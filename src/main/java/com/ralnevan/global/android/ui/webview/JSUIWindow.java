package com.ralnevan.global.android.ui.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Native implementations of the JSUIWindow JavaScript API.
 *
 */
public class JSUIWindow {
	/**
	 * Static and shared by every caller; each method below silently does nothing until setArch
	 * supplies an arch.
	 */
	private static RalnevanWebViewArchFactory.IRalnevanWebViewArch mArch = null;

	public static void setArch(RalnevanWebViewArchFactory.IRalnevanWebViewArch arch) {
		mArch = arch;
	}

	static RalnevanWebViewArchFactory.IRalnevanWebViewArch getTunnelClient() {
		return mArch;
	}

	/**
	 * Intentionally accepts and ignores the call.
	 */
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

	public static void dismissWindow(Activity activity) {
		if (mArch != null) {
			// Uses the shard's default dismiss message, unlike dismissAndReturnArrayToNative which
			// passes caller data.
			mArch.requestDismiss(RalnevanWebViewActivityShard.createDismissMessageArray());
		}
	}

	public static void dismissAndReturnArrayToNative(Activity activity, List<String> arr) {
		if (mArch != null) {
			// Copies the list so later changes by the caller do not affect the dismiss request; a
			// null list throws here.
			mArch.requestDismiss(new ArrayList<String>(arr));
		}
	}

	public static void setOpaque (Activity activity, boolean shouldBeOpaque) {
	}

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

	/**
	 * The arch is only a gate here; the browser is launched through the given activity, and a null
	 * url makes Uri.parse throw.
	 */
	public static void openURL (Activity activity, String url) {
		if (mArch != null) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(browserIntent);
		}
	}
}
