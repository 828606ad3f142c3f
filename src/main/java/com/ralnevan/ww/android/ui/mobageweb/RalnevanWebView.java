/*
 * A WebView that applies one fixed setup from every constructor: it starts cookie syncing, turns
 * on JavaScript, light touch and DOM storage, stores web databases in an app-private
 * "localstorage" directory, hides both scrollbars and makes the background transparent. On a
 * configuration change it passes the new orientation to page script through a javascript: URL that
 * calls onOrientationScreen.
 */
package com.ralnevan.ww.android.ui.mobageweb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.ralnevan.global.android.util.MLog;

@SuppressLint("ViewConstructor")
public class RalnevanWebView extends WebView {

    private static final String TAG = RalnevanWebView.class.getSimpleName();

    public RalnevanWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public RalnevanWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RalnevanWebView(Context context) {
        super(context);
        init();
    }

    /**
     * initialize WebView
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        // The sync manager instance must be created before getInstance is called, or getInstance
        // throws IllegalStateException.
        CookieSyncManager.createInstance(getContext());
        CookieSyncManager.getInstance().startSync();

        /* setting for webDialog */
        setVerticalScrollbarOverlay(true);

        // J-Script
        getSettings().setJavaScriptEnabled(true);
        // Take the opportunity of passing the Touch event to Script
        getSettings().setLightTouchEnabled(true);
        getSettings().setDomStorageEnabled(true);
        // Mode 0 is Context.MODE_PRIVATE, and getDir creates the directory if it does not exist
        // yet.
        String databasePath = getContext().getApplicationContext().getDir("localstorage", 0).getPath();
        getSettings().setDatabasePath(databasePath);

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setBackgroundColor(0); // transparent

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int orientation = newConfig.orientation;
        // The orientation is the Configuration integer constant, so turning to landscape (2) loads
        // javascript:onOrientationScreen("2");
        String url = "javascript:onOrientationScreen(\"" + orientation + "\");";
        MLog.d(TAG, url);
        this.loadUrl(url);
    }

}
