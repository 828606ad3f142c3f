/*
 * Keeps one shared controller that overlays a balance button on top of an activity's content.
 * createInstance must run before getInstance, which throws when no instance exists; each
 * createInstance call replaces the previous instance. showButton wraps the button in a new
 * RelativeLayout and adds it with addContentView only while no wrapper is held, so repeated calls
 * do not stack buttons. hideButton removes the wrapper from its parent and clears it, so the next
 * showButton builds a fresh one.
 */
package com.ralnevan.ww.android.bank.ui;

import android.app.Activity;
import android.view.Display;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ralnevan.global.android.bank.ui.BalanceButton;

public class BalanceButtonController {
    /**
     * Written only by createInstance and read by isInitialized and getInstance.
     */
    static private BalanceButtonController sInstance = null;

    /**
     * Non-null while a wrapper holding the button has been added; showButton builds a new one only
     * when this is null.
     */
    private RelativeLayout balanceButtonLayout;
    private Activity activity;

    public static BalanceButtonController createInstance(Activity c) {
    	sInstance = new BalanceButtonController(c);
    	return sInstance;
    }

    public static boolean isInitialized() {
    	return (null != sInstance);
    }

	public static BalanceButtonController getInstance() {
		if (null == sInstance) {
			throw new RuntimeException();
		} else {
			return sInstance;
		}
	}

    public BalanceButtonController(Activity c) {
    	activity = c;
    }

    public synchronized void showButton (Activity targetActivity, int left, int top, BalanceButton button) {
	    // If the previous activity is finishing, its wrapper is dropped, so the button is added to
	    // targetActivity rather than staying with the finishing one.
	    if (activity.isFinishing()) {
			balanceButtonLayout = null;
		}
		activity = targetActivity;
	    if (null == balanceButtonLayout) {
	        Display dis = activity.getWindowManager().getDefaultDisplay();
	        int dwidth = dis.getWidth();
	        int dheight = dis.getHeight();

	        balanceButtonLayout = new RelativeLayout(activity);
	        RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(button.getLayoutParams());

	        // Keep the button inside the display
	        blp.leftMargin = Math.min(left, dwidth - button.getWidth());
	        // Clamps the position so the button's right and bottom edges stay on the display, e.g.
	        // display width 480, button width 150, left 400 gives leftMargin min(400, 330) = 330.
	        blp.topMargin  = Math.min(top, dheight - button.getHeight());
	        button.setLayoutParams(blp);

	        balanceButtonLayout.addView(button);

	        ViewGroup.LayoutParams vglp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	        activity.addContentView(balanceButtonLayout, vglp);
	    }
	}

    public synchronized void hideButton() {
      // Returns without clearing balanceButtonLayout; the next showButton then drops it through
      // its own isFinishing check.
      if (activity.isFinishing()) {
          return;
      }

      if (null != balanceButtonLayout) {
        ViewParent vp = balanceButtonLayout.getParent();
        if (null != vp) {
          ((FrameLayout)vp).removeView(balanceButtonLayout);
          balanceButtonLayout = null;
        }
      }
    }
}
