/*
 * Full-screen, transparent, untitled dialog that hosts a RalnevanWebView wired to a
 * RalnevanWebViewClient and a RalnevanWebChromeClient, each given this dialog. show() builds the
 * page URL from the server host, the action's path segment, app and device details, the locale and
 * the caller's params, then loads it. Only after that does it display the dialog and the optional
 * progress bar. If URL encoding fails it reports error "20003" to RalnevanWebManager and shows
 * nothing.
 */
package com.ralnevan.ww.android.ui.mobageweb;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.util.MLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class RalnevanWebDialog extends Dialog {

	private static final String TAG = RalnevanWebDialog.class.getSimpleName();

	private RalnevanWebView ralnevanWebView;

	private RalnevanWebViewClient ralnevanWebViewClient;
	
	private RalnevanWebChromeClient ralnevanWebChromeClient;

	private HashMap<String, String> params;

	private RalnevanWebManager.Action action;

	private boolean spinner;

	public RalnevanWebDialog(Activity activity, RalnevanWebManager.Action action,
			HashMap<String, String> params, boolean spinner) {

		super(activity, android.R.style.Theme_Panel);

		this.action = action;
		this.params = params;
		this.spinner = spinner;

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		ralnevanWebView = new RalnevanWebView(activity);

		ralnevanWebViewClient = new RalnevanWebViewClient(activity, this);
		ralnevanWebChromeClient = new RalnevanWebChromeClient(activity, this);

		ralnevanWebView.setWebViewClient(ralnevanWebViewClient);
		ralnevanWebView.setWebChromeClient(ralnevanWebChromeClient);

		setContentView(ralnevanWebView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		MLog.d(TAG, "keyCode: " + keyCode);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is delegated to the web view client along with the web view it should act on.
			ralnevanWebViewClient.onBackKeyDown(ralnevanWebView);
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// Search is consumed so it has no effect while the dialog is up.
			return true;
		}
		return false;
	}

	public void show() {

		String queryString = "";
		if (params != null && params.size() > 0) {
			try {
				Iterator<String> it = params.keySet().iterator();
				while (it.hasNext()) {
					String rawKey = it.next();
					String key = URLEncoder.encode(rawKey, "UTF-8");
					// Keys that encode to an empty string are skipped.
					if (key == null || "".equals(key)) {
						continue;
					}
					// Each pair starts with & because the URL below already carries ?locale=; for
					// example {"a b": "x/y"} becomes &a+b=x%2Fy.
					queryString += "&";
					String value = params.get(rawKey);
					// A null value is sent as an empty one, giving key=.
					if (value == null) {
						value = "";
					}
					value = URLEncoder.encode(value, "UTF-8");
					queryString += (key + "=" + value);
				}
			} catch (UnsupportedEncodingException uee) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("error", "20003");
				map.put(RalnevanWebManager.KEY_STATUS,
						RalnevanWebManager.STATUS_ERROR);
				RalnevanWebManager.resetRalnevanWeb(map);
				return;
			}
		}

		String host = RalnevanImpl.getInstance().getServerMode().getWebviewUrl(RalnevanImpl.getInstance().getApplicationContext());
		try {
			// Each path segment is URL-encoded, so a model name containing a space gets a + in its
			// place; with action LOGIN the path begins /login/.
			String url = "https://" + host + "/"
					+ RalnevanWebManager.Action.getValue(action) + "/"
					+ URLEncoder.encode(Ralnevan.getInstance().getAppKey(),"utf-8") + "/"
					+ URLEncoder.encode(Ralnevan.getInstance().getSDKVersion(), "utf-8") + "/"
					+ URLEncoder.encode(android.os.Build.VERSION.RELEASE, "utf-8") + "/"
					+ URLEncoder.encode(Build.MODEL, "utf-8") +"?locale="+URLEncoder.encode(Locale.getDefault().toString(), "utf-8")+ queryString;
			MLog.d(TAG, "launch url: " + url);
			ralnevanWebView.loadUrl(url);
		} catch(UnsupportedEncodingException uee) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("error", "20003");
			map.put(RalnevanWebManager.KEY_STATUS,
					RalnevanWebManager.STATUS_ERROR);
			RalnevanWebManager.resetRalnevanWeb(map);
			return;
		}

		// Reached only when the URL was built and loading started.
		super.show();

		if (spinner) {
			// The progress dialog goes on top of the now-visible web dialog.
			ralnevanWebChromeClient.showProgressBar();
		}
	}

}
