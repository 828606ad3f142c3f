/*
 * Builds a square community button as a RelativeLayout holding an ImageButton that fills it and a
 * smaller notification badge ImageView drawn over its top-right area. setButtonSize stores the
 * edge length and re-runs layoutSubviews to recompute the badge geometry. setGravity pins this
 * view to a corner of its parent using that size. loadImage sets the button background to a
 * normal/pressed drawable pair, looked up by resource name at runtime. Clicks are forwarded to the
 * inner ImageButton, and the badge starts hidden until showBadge is called.
 */
package com.ralnevan.ww.android.social.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.util.MLog;

public class CommunityButton extends RelativeLayout {

	private static String TAG = "CommunityButton";

	/**
	 * Edge length in pixels; 0 until setButtonSize is called, and read by both setGravity and
	 * layoutSubviews.
	 */
	private int buttonSize;

	private ImageButton mainButton;

	private ImageView notificationBadge;

	/**
	 * Holds the current theme's normal and pressed backgrounds; rebuilt on every loadImageForTheme
	 * call.
	 */
	private StateListDrawable stateList;

	@SuppressWarnings("deprecation")
	public CommunityButton(Context context) {
		super(context);

		mainButton = new ImageButton(context);
		// The badge is added after the button so it is drawn on top of it.
		this.addView(mainButton);
		// Runs while buttonSize is still 0, so the params it sets are 0 by 0; the owning
		// controller sets new params and calls setGravity again after setButtonSize.
		setGravity(Service.Gravity.TOP_LEFT);

		notificationBadge = new ImageView(context);
		this.addView(notificationBadge);

		loadNotificationBadge(context);

		hideBadge();

		layoutSubviews();

	}

	/**
	 * Listeners go to the inner ImageButton, which receives the touches, rather than to this
	 * layout.
	 */
	public void setOnClickListener(View.OnClickListener listener) {
		mainButton.setOnClickListener(listener);
	}

	public void setButtonSize(int size) {
		this.buttonSize = size;
		// Only the badge geometry is recomputed here; the params of this view itself are rebuilt
		// by the next setGravity call.
		layoutSubviews();
	}

	public void setGravity(Service.Gravity gravity) {
		LayoutParams paramsForButton = new LayoutParams(this.buttonSize,
				this.buttonSize);
		switch (gravity) {

		case TOP_RIGHT:
			// -1 is RelativeLayout.TRUE, which switches each alignment rule on.
			paramsForButton.addRule(ALIGN_PARENT_RIGHT, -1);
			paramsForButton.addRule(ALIGN_PARENT_TOP, -1);
			break;
		case BOTTOM_RIGHT:
			paramsForButton.addRule(ALIGN_PARENT_RIGHT, -1);
			paramsForButton.addRule(ALIGN_PARENT_BOTTOM, -1);
			break;
		case BOTTOM_LEFT:
			paramsForButton.addRule(ALIGN_PARENT_LEFT, -1);
			paramsForButton.addRule(ALIGN_PARENT_BOTTOM, -1);
			break;
		// TOP_LEFT and any other gravity value fall back to the top-left corner.
		default:
			paramsForButton.addRule(ALIGN_PARENT_LEFT, -1);
			paramsForButton.addRule(ALIGN_PARENT_TOP, -1);
			break;
		}

		this.setLayoutParams(paramsForButton);
	}

	/**
	 * Only the theme decides the images; placement is left to setGravity.
	 */
	public void loadImage(Service.Gravity gravity, String theme) {

		loadImageForTheme(theme);
	}

	@SuppressWarnings("deprecation")
	private void loadImageForTheme(String theme) {

		// Used when the theme is null, "basic" or unrecognised; matching ignores case, so "Blue"
		// selects ralnevan_community_blue.
		String buttonImageName = "ralnevan_community_basic";
		if (theme != null) {
			if (theme.equalsIgnoreCase("gray")) {
				buttonImageName = "ralnevan_community_gray";
			} else if (theme.equalsIgnoreCase("blue")) {
				buttonImageName = "ralnevan_community_blue";
			} else if (theme.equalsIgnoreCase("dark")) {
				buttonImageName = "ralnevan_community_dark";
			} else if (theme.equalsIgnoreCase("basic")) {
				// do nothing
			} else {
				MLog.i(TAG, "Invalid theme. Automatically choose basic.");
			}
		} else {
			MLog.v(TAG, "Theme is null. Automatically choose basic.");
		}

		// The pressed image name is derived by suffix, e.g. "ralnevan_community_blue_down".
		String buttonImagePressedName = buttonImageName + "_down";

		// A fresh list each time so states from an earlier theme do not linger.
		stateList = new StateListDrawable();

		// add default state drawable
		Resources resources = getContext().getResources();
		try {
			// getIdentifier returns 0 when no drawable has that name and getDrawable(0) then
			// throws NotFoundException, so a missing image only leaves this state out.
			int communityButtonImage = resources.getIdentifier(buttonImageName,
					"drawable", getContext().getPackageName());

			// Enabled and not pressed; the minus sign on state_pressed means that state must be
			// absent.
			int[] state_default = { android.R.attr.state_enabled,
					-android.R.attr.state_pressed };

			stateList.addState(state_default,
					resources.getDrawable(communityButtonImage));
		} catch (Resources.NotFoundException nfe) {
			MLog.e(TAG, "failed to find " + buttonImageName + ".png");
		}
		// add pressed state drawable
		try {
			int communityButtonPressedImage = resources.getIdentifier(
					buttonImagePressedName, "drawable", getContext()
							.getPackageName());

			// Because the default entry requires not pressed, the two state sets never both match.
			int[] state_pressed = { android.R.attr.state_pressed };

			stateList.addState(state_pressed,
					resources.getDrawable(communityButtonPressedImage));
		} catch (Resources.NotFoundException nfe) {
			MLog.e(TAG, "failed to find " + buttonImagePressedName + ".png");
		}

		// If both lookups failed, the button gets an empty StateListDrawable and shows no image.
		mainButton.setBackgroundDrawable(stateList);

	}

	@SuppressWarnings("deprecation")
	public void loadNotificationBadge(Context context) {

		// Same name-based lookup as the button images; any failure only leaves the badge without a
		// background.
		try {
			Resources resources = context.getResources();
			int notificationBadgeImageID = resources.getIdentifier(
					"ralnevan_notification_badge_n_community", "drawable",
					context.getPackageName());

			notificationBadge
					.setBackgroundDrawable(resources
							.getDrawable(notificationBadgeImageID));
		} catch (Exception e) {
			MLog.e(TAG,
					"failed to find ralnevan_notification_badge_n_community.png");
		}

	}

	private void layoutSubviews() {
		int FP = LayoutParams.FILL_PARENT;

		mainButton.setLayoutParams(new LayoutParams(FP, FP));

		// With buttonSize 100 the badge is 63 by 63, the top margin is floor(5.0) = 5 and the left
		// margin floor(100 - 63) - 5 = 32, so it spans 32 to 95 and leaves 5 pixels on the right.
		int badgeWidth = (int) Math.floor(buttonSize * 0.63);
		int badgeHeight = badgeWidth;
		// inset 5% of the button size from the top and right edges
		int badgeOriginY = (int) Math.floor(buttonSize * 0.05);
		int badgeOriginX = (int) (Math.floor(buttonSize - badgeWidth) - Math
				.floor(buttonSize * 0.05));

		RelativeLayout.LayoutParams badgeParams = new RelativeLayout.LayoutParams(
				badgeWidth, badgeHeight);
		// setMargins(int left, int top, int right, int bottom)
		badgeParams.setMargins(badgeOriginX, badgeOriginY, 0, 0);
		notificationBadge.setLayoutParams(badgeParams);

	}

	public void showBadge() {
		notificationBadge.setVisibility(View.VISIBLE);
	}

	public void hideBadge() {
		// INVISIBLE rather than GONE, so the badge keeps its laid-out slot.
		notificationBadge.setVisibility(View.INVISIBLE);
	}

	/**
	 * Returns the raw View visibility constant, such as View.VISIBLE or View.INVISIBLE, not a
	 * boolean.
	 */
	public int isNotificationBadgeVisible() {
		return notificationBadge.getVisibility();
	}
}
