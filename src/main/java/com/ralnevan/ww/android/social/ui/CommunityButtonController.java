/*
 * Owns one CommunityButton wrapped in a full-screen RelativeLayout frame and keeps the most
 * recently created controller in a static field. The constructor sizes the button from the screen,
 * builds the frame and routes clicks to itself. showButton then moves the frame into the given
 * activity's content and applies gravity and theme. A click opens the community UI on the last
 * activity passed in.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.util.MLog;

/**
 * Controller class responsible for the management of a community button
 * instance
 * 
 */
public class CommunityButtonController implements View.OnClickListener {

	private static String TAG = "CommunityButtonController";

	/**
	 * Set by createInstance, which replaces any earlier controller; getInstance throws if it was
	 * never called.
	 */
	private static CommunityButtonController sInstance = null;

	/**
	 * Fraction of the shorter screen side used as the button edge.
	 */
	private static double COMMUNITY_BUTTON_SCALE = 0.11875;

	public static CommunityButtonController createInstance(Activity activity) {
		sInstance = new CommunityButtonController(activity);
		return sInstance;
	}

	public static boolean isInitialized() {
		return (sInstance != null);
	}

	public static CommunityButtonController getInstance() {
		if (sInstance == null) {
			throw new RuntimeException();
		}
		return sInstance;
	}

	private Activity activity;

	private CommunityButton communityButton;

	private RelativeLayout frameView;

	private int buttonSize;

	/**
	 * Instantiates the button. To display it, call showButton passing it
	 * activity, gravity and theme
	 * 
	 * @param activity
	 */
	public CommunityButtonController(Activity activity) {

		this.activity = activity;

		this.buttonSize = calculateButtonSize(activity);

		this.communityButton = new CommunityButton(activity);

		this.communityButton.setButtonSize(buttonSize);

		RelativeLayout.LayoutParams communityButtonParams = new RelativeLayout.LayoutParams(
				buttonSize, buttonSize);

		this.communityButton.setLayoutParams(communityButtonParams);

		this.frameView = new RelativeLayout(activity);

		this.frameView.addView(communityButton);

		// Clicks land in onClick below, which uses whatever activity is stored at that moment.
		this.communityButton.setOnClickListener(this);

	}

	/**
	 * Shows the Community Button
	 * 
	 * @param activity
	 *            Activity to show the UI from
	 * @param gravity
	 *            Gravity assigned to the Community Button
	 * @param theme
	 *            Theme assigned to the Community Button
	 */
	public void showButton(Activity activity, Service.Gravity gravity, String theme) {
		this.activity = activity;

		communityButton.setVisibility(View.VISIBLE);

		communityButton.setGravity(gravity);

		communityButton.loadImage(gravity, theme);

		// A view can have only one parent, so the frame is detached from a previous activity
		// before being added again.
		ViewGroup vg = (ViewGroup) this.frameView.getParent();
		if (vg != null) {
			vg.removeView(this.frameView);
		}
		int FP = RelativeLayout.LayoutParams.FILL_PARENT;
		// The full-screen frame is layered over the activity's existing content rather than
		// replacing it.
		this.activity.addContentView(this.frameView, new RelativeLayout.LayoutParams(FP, FP));

		checkNotificationBadge();
	}

	/**
	 * Hides the Community Button
	 */
	public void hideButton() {
		// The frame stays attached; showButton makes the button visible again.
		this.communityButton.setVisibility(View.INVISIBLE);
	}

	public int isNotificationBadgeVisible() {
		int ret = View.INVISIBLE;
		if (this.communityButton != null) {
			ret = this.communityButton.isNotificationBadgeVisible();
		}
		return ret;
	}

	/**
	 * Example: on a 1280 by 720 display min is 720, and 720 * 0.11875 = 85.5 truncates to 85
	 * pixels.
	 */
	private int calculateButtonSize(Activity activity) {

		int W = 0, H = 0, min = 0;

		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		H = metrics.heightPixels;
		W = metrics.widthPixels;

		min = H < W ? H : W;

		return (int) (min * COMMUNITY_BUTTON_SCALE);

	}

	public void checkNotificationBadge() {
		MLog.v(TAG, "NotificationBadge for WW is not implemented.");

	}

	public void onClick(View v) {

		Service.showCommunityUI(activity);

	}
}
