package com.selvolix.gamejs;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvolix.gamejs.activity.JSActivity;
import com.selvolix.gamejs.ui.RelativeLayoutForSplash;
import com.selvolix.gamejs.ui.widgets.UILayout;

/**
 * The splash over the game view: the icon, the progress text and the update progress bar. The
 * engine calls it from its own thread, so each change runs on the UI thread.
 */
public class SplashScreen {

    private static Activity sActivity;
    private static UILayout sRoot;
    private static RelativeLayoutForSplash sView;
    private static TextView sText;
    private static ProgressBar sBar;

    /** Puts the splash on top of the activity's root layout. */
    public static void show(JSActivity activity) {
        sActivity = activity;
        sRoot = activity.getRootLayout();
        sView = new RelativeLayoutForSplash(activity);
        sView.setBackgroundColor(0xFF203050);

        ImageView icon = new ImageView(activity);
        icon.setId(1);
        icon.setImageResource(R.drawable.icon);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        sView.addView(icon, lp);

        sText = new TextView(activity);
        sText.setId(2);
        sText.setText(activity.getString(R.string.initialization_text));
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, 1);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        sView.addView(sText, lp);

        sBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        sBar.setMax(100);
        sBar.setVisibility(ProgressBar.GONE);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, 2);
        sView.addView(sBar, lp);

        sRoot.addView(sView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static void setProgressText(final String text) {
        sActivity.runOnUiThread(new Runnable() {
            public void run() {
                sText.setText(text);
            }
        });
    }

    /** progress runs from 0 to 1; -1 (unbundling done) leaves the bar without a value. */
    public static void setUpdateProgress(final float progress) {
        sActivity.runOnUiThread(new Runnable() {
            public void run() {
                sBar.setIndeterminate(progress < 0);
                if (progress >= 0) {
                    sBar.setProgress((int) (progress * 100));
                }
            }
        });
    }

    public static void setUpdateProgressVisible(boolean visible) {
        sBar.setVisibility(visible ? ProgressBar.VISIBLE : ProgressBar.GONE);
    }

    public static void setUpdateProgressBounds(int x, int y, int w, int h) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
        lp.leftMargin = x;
        lp.topMargin = y;
        sBar.setLayoutParams(lp);
    }

    public static boolean getSplashVisible() {
        return sView != null && sView.getParent() != null;
    }

    public static void hide() {
        sActivity.runOnUiThread(new Runnable() {
            public void run() {
                sRoot.removeView(sView);
            }
        });
    }

    public static void setListener(RelativeLayoutForSplash.Listener listener) {
        sView.setListener(listener);
    }

    /** Shows the splash again while GL resumes; attaching it calls the listener. */
    public static void showForGLResume() {
        sActivity.runOnUiThread(new Runnable() {
            public void run() {
                sRoot.removeView(sView);
                sRoot.addView(sView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });
    }
}
