/*
 * WebView subclass for the Ralnevan UI. Only the activity constructor records the host activity
 * and applies configure. That configuration sets the given clients, enables JavaScript and DOM
 * storage, turns off zoom, swallows long presses and requests a software layer. The other two
 * constructors leave activity() null and the settings at their defaults. runJavaScript runs a
 * snippet by loading it as a javascript: URL.
 */
package com.ralnevan.global.android.ui.webview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.util.MLog;

import java.lang.reflect.Method;

/**
 * Implementation of WebView specific for working within Ralnevan.
 *
 */
@PrivateAPI
public class RalnevanWebView extends WebView {
	private static final String TAG = "RalnevanWebView";
	/**
	 * Null unless the view was built with the activity constructor.
	 */
	private Activity mActivity;

	public RalnevanWebView (Context context) {
		super(context);
	}

    public RalnevanWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

	public RalnevanWebView(Activity activity, RalnevanWebViewClient webViewClient, WebChromeClient webChromeClient) {
		super(activity);
		mActivity = activity;
		configure(webViewClient, webChromeClient);
	}

	public Activity activity() {
		return mActivity;
	}

	private void configure(RalnevanWebViewClient webViewClient, WebChromeClient webChromeClient) {
		setWebViewClient(webViewClient);
		setWebChromeClient(webChromeClient);

		// Returning true consumes every long press, so the WebView's own long-press handling never
		// starts.
		setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				return true;
			}
		});

		// draw scrollbars over the content, outside the padding
		setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);

		// setup webview settings
		WebSettings settings = getSettings();

		settings.setJavaScriptEnabled(true);
		settings.setDefaultTextEncodingName("utf-8");
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
        settings.setDomStorageEnabled(true);

        // setLayerType is called through reflection to turn hardware acceleration off on API 11 and above

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
        	try
        	{
        		// getMethod finds the public setLayerType inherited from View. Any failure,
        		// including a missing method, is caught below and only logged, which leaves
        		// hardware acceleration on.
        		Method m = this.getClass().getMethod("setLayerType", int.class, Paint.class);
        		MLog.v(TAG, "Disabling hardware acceleration for WebView.");
        		m.invoke(this, LAYER_TYPE_SOFTWARE, null);
        	}
        	catch (Throwable t)
        	{
        		MLog.e(TAG, "Couldn't disable hardware acceleration", t);
        	}
        }
        else
		{
			MLog.i(TAG, "API level too low to disable hardware acceleration; omitting.");
		}

        setDrawingCacheEnabled(true);
        setDrawingCacheQuality(DRAWING_CACHE_QUALITY_AUTO);
	}

	void runJavaScript(String jscode) {
		// Wrapping the code in an immediately invoked function gives it its own scope and allows a
		// return statement. For example, "x=1" is loaded as javascript:(function(){x=1})().
		loadUrl("javascript:(function(){" + jscode + "})()");
	}
}
