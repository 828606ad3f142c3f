package com.selvolix.gamejs.activity;

import android.support.v4.app.FragmentActivity;

import com.selvolix.gamejs.ui.widgets.UILayout;

/**
 * An activity whose screen is a UILayout the script's views are placed in. A FragmentActivity,
 * so the platform's screens can open inside it.
 */
public class JSActivity extends FragmentActivity {

    protected UILayout mRootLayout;

    public UILayout getRootLayout() {
        return mRootLayout;
    }
}
