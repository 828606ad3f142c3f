/*
 * Describes a web-view experience as plain data: an Experience holds named Tabs, their display
 * order, a PresentationMode, three tri-state flags, an optional background color and up to four
 * optional dimensions. A PresentationMode maps each orientation to a PresentationStyle, choosing
 * separate styles when the platform reports a tablet, and each style carries an animation name.
 * Experience and Tab are Parcelable, so each writeToParcel and its matching private Parcel
 * constructor must handle fields in the same order. An Experience parcels its tabs by nesting each
 * Tab's own parcel. A Tab prefixes its URL with a locale-aware base URL only when the URL is
 * relative and the caller asks for it.
 */
package com.ralnevan.global.android.ui.webview;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.network.WebviewUrlBuilder;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewUtils.IntegerValue;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewUtils.Trilean;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewUtils.Unit;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.global.android.util.Platform;

import java.util.ArrayList;
import java.util.HashMap;

public class RalnevanWebViewExperience {
	private static final String TAG = "RalnevanWebViewExperience";

	/**
	 * Each style stores the name of the animation used when the web view is shown in that layout.
	 */
	public static enum PresentationStyle {
		FullScreen("Ralnevan.switchBackDialogAnimationNoFade"),
		FloatingWindow("Ralnevan.switchBackDialogAnimationNoFade"),
		DrawerDockBottom("Ralnevan.bottomDrawerDialogAnimationNoFade"),
		DrawerDockTop("Ralnevan.topDrawerDialogAnimationNoFade"),
		DrawerDockLeft("Ralnevan.afterShowDialogAnimationNoFade"),
		DrawerDockRight("Ralnevan.switchBackDialogAnimationNoFade");
		
		private String animations;
		
		private PresentationStyle(String animations) {
			this.animations = animations;
		}
		
		public String getAnimations() {
			return animations;
		}
	}

	/**
	 * Holds four styles: default landscape, default portrait, tablet landscape and tablet
	 * portrait.
	 */
	public static enum PresentationMode {
		None(null),
		FullScreen(PresentationStyle.FullScreen),
		Windowed(PresentationStyle.FloatingWindow),
		/**
		 * Drawer uses the four-argument form: phones dock right in landscape and bottom in
		 * portrait, while tablets dock right in both orientations.
		 */
		Drawer(PresentationStyle.DrawerDockRight, PresentationStyle.DrawerDockBottom, PresentationStyle.DrawerDockRight, PresentationStyle.DrawerDockRight);

		private PresentationStyle defaultLandscapePresentationStyle;
		private PresentationStyle defaultPortraitPresentationStyle;
		private PresentationStyle xlargeLandscapePresentationStyle;
		private PresentationStyle xlargePortraitPresentationStyle;

		private PresentationMode(PresentationStyle landscapePresentationStyle,
										PresentationStyle portraitPresentationStyle,
										PresentationStyle xlargeLandscapePresentationStyle,
										PresentationStyle xlargePortraitPresentationStyle) {
			this.defaultLandscapePresentationStyle = landscapePresentationStyle;
			this.defaultPortraitPresentationStyle = portraitPresentationStyle;
			this.xlargeLandscapePresentationStyle = xlargeLandscapePresentationStyle;
			this.xlargePortraitPresentationStyle = xlargePortraitPresentationStyle;
		}

		/**
		 * Reuses the phone styles for tablets, so the two-argument form gives the same result
		 * whatever the device class.
		 */
		private PresentationMode(PresentationStyle landscapePresentationStyle,
						PresentationStyle portraitPresentationStyle) {
			this(landscapePresentationStyle, portraitPresentationStyle,
					landscapePresentationStyle, portraitPresentationStyle);
		}

		/**
		 * None passes null here, so all four of its styles are null.
		 */
		private PresentationMode(PresentationStyle portraitAndLandscapePresentationStyle) {
			this(portraitAndLandscapePresentationStyle, portraitAndLandscapePresentationStyle);
		}

		/**
		 * The style is resolved on each call from the current device class, so RalnevanImpl must
		 * already hold a context. For None both methods return null.
		 */
		public PresentationStyle landscapePresentationStyle() {
			return Platform.isTablet(RalnevanImpl.__private.getContext())
				? xlargeLandscapePresentationStyle : defaultLandscapePresentationStyle;
		}

		public PresentationStyle portraitPresentationStyle() {
			return Platform.isTablet(RalnevanImpl.__private.getContext())
				? xlargePortraitPresentationStyle : defaultPortraitPresentationStyle;
		}
	}

	public static final PresentationStyle DEFAULT_PRESENTATION_STYLE = PresentationStyle.FullScreen;
	public static final PresentationMode DEFAULT_PRESENTATION_MODE = PresentationMode.None;

	public static enum Dimension {
		X,
		Y,
		Width,
		Height;
	}

	/**
	 * mTabs holds the tab objects and mTabOrder holds their display order as names. The two are
	 * kept in step only by addTab, so the order list can name tabs the map does not contain.
	 */
	public static class Experience implements Parcelable {
		private String mExperienceName = null;

		private HashMap<String, Tab> mTabs = new HashMap<String, Tab>();
		private ArrayList<String> mTabOrder = new ArrayList<String>();
		private PresentationMode mPresentationMode = DEFAULT_PRESENTATION_MODE;
		private Trilean mTransparentBackground = Trilean.Unset;
		private Trilean mDismissOnTouchOutside = Trilean.Unset;
		private Trilean mDisableImplicitDismiss = Trilean.Unset;

		private Integer mBackgroundColor = null;

		private IntegerValue mWebViewDimensionX = null;
		private IntegerValue mWebViewDimensionY = null;
		private IntegerValue mWebViewDimensionWidth = null;
		private IntegerValue mWebViewDimensionHeight = null;

		public Experience(String experienceName) {
			mExperienceName = experienceName;
		}

		/**
		 * Enum fields arrive as their name() strings. An unknown name makes valueOf throw
		 * IllegalArgumentException, which is logged and replaced with the field's default, so the
		 * rest of the parcel is still read in order.
		 */
		private Experience(Parcel input) {
			mExperienceName = input.readString();
			try {
				mPresentationMode = PresentationMode.valueOf(input.readString());
			} catch (IllegalArgumentException e) {
				MLog.e(TAG, "Unable to read presentation mode from parcel.");
				mPresentationMode = DEFAULT_PRESENTATION_MODE;
			}
			try {
				mTransparentBackground = Trilean.valueOf(input.readString());
			} catch (IllegalArgumentException e) {
				MLog.e(TAG, "Unable to read transparent background setting from parcel.");
				mTransparentBackground = Trilean.Unset;
			}
			try {
				mDismissOnTouchOutside = Trilean.valueOf(input.readString());
			} catch (IllegalArgumentException e) {
				MLog.e(TAG, "Unable to read dismiss on touch outside setting from parcel.");
				mDismissOnTouchOutside = Trilean.Unset;
			}
			try {
				mDisableImplicitDismiss = Trilean.valueOf(input.readString());
			} catch (IllegalArgumentException e) {
				MLog.e(TAG, "Unable to read disable implicit dismiss setting from parcel.");
				mDisableImplicitDismiss = Trilean.Unset;
			}
			// same order as in writeToParcel
			mWebViewDimensionX = IntegerValue.readFromParcel(input);
			mWebViewDimensionY = IntegerValue.readFromParcel(input);
			mWebViewDimensionWidth = IntegerValue.readFromParcel(input);
			mWebViewDimensionHeight = IntegerValue.readFromParcel(input);
			// The background color is preceded by a 1/0 presence flag, which keeps the read
			// position correct when no color was written.
			boolean hasBackgroundColor = input.readInt() == 1;
			if (hasBackgroundColor) {
				mBackgroundColor = new Integer(input.readInt());
			}
			// Tabs are keyed by each Tab's own name(), not by the key that addTab was given.
			// Lookups survive the round trip only when the two agree.
			int numTabs = input.readInt();
			mTabs = new HashMap<String, Tab>(numTabs);
			for (int index = 0; index < numTabs; ++index) {
				Tab tab = input.readParcelable(Tab.class.getClassLoader());
				mTabs.put(tab.name(), tab);
			}
			// Display order is rebuilt from the separate name list, because the tabs themselves
			// were written in HashMap iteration order.
			int numTabNames = input.readInt();
			for (int index = 0; index < numTabNames; ++index) {
				mTabOrder.add(input.readString());
			}
		}

		/**
		 * Stores the caller's list itself, so later changes to that list also change this
		 * experience's order.
		 */
		public Experience setTabOrder(ArrayList<String> order) {
			mTabOrder = order;
			return this;
		}

		public ArrayList<String> tabOrder() {
			return mTabOrder;
		}

		/**
		 * Replacing a tab keeps its existing position in the order, while a new name is appended
		 * at the end.
		 */
		public Experience addTab(String tabName, Tab tab) {
			if (mTabs.containsKey(tabName))
				MLog.i(TAG, "Replacing existing tab named " + tabName + " with new one.");
			mTabs.put(tabName, tab);
			if (!mTabOrder.contains(tabName)) {
				mTabOrder.add(tabName);
			}
			return this;
		}

		/**
		 * Returns the live map, and changes to it bypass mTabOrder.
		 */
		public HashMap<String, Tab> tabs() {
			return mTabs;
		}

		/**
		 * The default tab is whichever name comes first in the order. It returns null if that name
		 * has no entry in mTabs, or if the order is empty.
		 */
		public Tab getDefaultTab() {
			return (tabOrder().size() > 0) ? mTabs.get(tabOrder().get(0)) : null;
		}

		public Tab getTabForName(String tabName) {
			return getTabForName(tabName, false);
		}

		/**
		 * A null name with returnDefaultTabIfNeeded becomes the first ordered name. For example,
		 * order ["home","news"] with getTabForName(null, true) looks up "home". A warning is
		 * logged only when the name is still null, and an unknown non-null name returns null
		 * silently.
		 */
		public Tab getTabForName(String tabName, boolean returnDefaultTabIfNeeded) {
			if (tabName == null && returnDefaultTabIfNeeded && tabOrder().size() > 0) {
				tabName = tabOrder().get(0);
			}
			Tab containedTab = (tabName != null) ? mTabs.get(tabName) : null;
			if (tabName == null) {
				MLog.w(TAG, "Tab name " + tabName + " in experience " + name() + " is invalid!");
			}
			return containedTab;
		}

		public String name() {
			return mExperienceName;
		}

		/**
		 * Color.parseColor accepts forms such as "#RRGGBB", where "#FF0000" becomes 0xFFFF0000
		 * with full alpha added. On a parse failure the error is logged and the previous color is
		 * kept.
		 */
		public void setBackgroundColor(String color) {
			try {
				mBackgroundColor = new Integer(Color.parseColor(color));
			} catch (IllegalArgumentException e) {
				MLog.e(TAG, "Unable to set background color to " + color, e);
			}
		}

		public Integer backgroundColor() {
			return mBackgroundColor;
		}

		/**
		 * Each call replaces one dimension with a new value and unit. Dimensions never set stay
		 * null.
		 */
		public void setDimension(Dimension dimension, int value, Unit unit) {
			switch(dimension) {
			case X:
				mWebViewDimensionX = new IntegerValue(value, unit);
				break;
			case Y:
				mWebViewDimensionY = new IntegerValue(value, unit);
				break;
			case Width:
				mWebViewDimensionWidth = new IntegerValue(value, unit);
				break;
			case Height:
				mWebViewDimensionHeight = new IntegerValue(value, unit);
				break;
			}
		}

		/**
		 * Returns null for any dimension that was never set.
		 */
		public IntegerValue getDimension(Dimension dimension) {
			IntegerValue returnDimension = null;
			switch(dimension) {
			case X:
				returnDimension = mWebViewDimensionX;
				break;
			case Y:
				returnDimension = mWebViewDimensionY;
				break;
			case Width:
				returnDimension = mWebViewDimensionWidth;
				break;
			case Height:
				returnDimension = mWebViewDimensionHeight;
				break;
			}
			
			return returnDimension;
		}
		
		public Experience setTransparentBackground(Trilean transparentBackground) {
			mTransparentBackground = transparentBackground;
			return this;
		}

		public Trilean transparentBackground() {
			return mTransparentBackground;
		}

		public Experience setDismissOnTouchOutside(Trilean dismissOnTouchOutside) {
			mDismissOnTouchOutside = dismissOnTouchOutside;
			return this;
		}

		public Trilean getDismissOnTouchOutside() {
			return mDismissOnTouchOutside;
		}

		public Experience setDisableImplicitDismiss(Trilean disableImplicitDismiss) {
			mDisableImplicitDismiss = disableImplicitDismiss;
			return this;
		}

		public Trilean getDisableImplicitDismiss() {
			return mDisableImplicitDismiss;
		}
		
		public Experience setPresentationMode(PresentationMode presentationMode) {
			mPresentationMode = presentationMode;
			return this;
		}
		
		public PresentationMode presentationMode() {
			return mPresentationMode;
		}
		
		/**
		 * Experience does not override equals, so this is true only when both arguments are the
		 * same non-null instance.
		 */
		public static boolean experiencesAreAlike(Experience e1, Experience e2) {
			return e1 != null && e2 != null && e1.equals(e2);
		}
		
		/**
		 * Android locates this public static CREATOR field when unparceling an Experience,
		 * including through readParcelable.
		 */
		public static final Parcelable.Creator<Experience> CREATOR = new Parcelable.Creator<Experience>() {
			public Experience createFromParcel(Parcel in) {
				return new Experience(in);
			}

			public Experience[] newArray(int size) {
				return new Experience[size];
			}
		};

		public int describeContents() {
			// We don't return any special descriptions of our object, so the parcelable's marshaled representation description is returned.
			return 0;
		}

		/**
		 * Field order here defines the wire format that the private Parcel constructor reads back.
		 * Adding or reordering a field requires the same change in both places.
		 */
		public void writeToParcel(Parcel out, int flags) {
			out.writeString(mExperienceName);
			out.writeString(mPresentationMode.name());
			out.writeString(mTransparentBackground.name());
			out.writeString(mDismissOnTouchOutside.name());
			out.writeString(mDisableImplicitDismiss.name());
			// IntegerValue.writeToParcel is static and takes the possibly null value, so unset
			// dimensions still take a place in the parcel.
			IntegerValue.writeToParcel(mWebViewDimensionX, out);
			IntegerValue.writeToParcel(mWebViewDimensionY, out);
			IntegerValue.writeToParcel(mWebViewDimensionWidth, out);
			IntegerValue.writeToParcel(mWebViewDimensionHeight, out);
			out.writeInt((mBackgroundColor != null) ? 1 : 0);
			if (mBackgroundColor != null) {
				out.writeInt(mBackgroundColor.intValue());
			}
			out.writeInt(mTabs.size());
			for (Tab tab : mTabs.values()) {
				out.writeParcelable(tab, flags);
			}
			out.writeInt(mTabOrder.size());
			for (int index = 0; index < mTabOrder.size(); ++index) {
				out.writeString(mTabOrder.get(index));
			}
		}
	}

	/**
	 * A Tab carries a URL plus three flags: preload hint, caching off and pingback. Pingback
	 * defaults to true, and the other two default to false.
	 */
	public static class Tab implements Parcelable {
		private String mTabName = null;
		private String mUrl = null;
		private boolean mIsRelativeUrl = true;
		private boolean mPreloadHint = false;
		private boolean mDisableCaching = false;
		// @todo should we consider these to be internal or not?
		private boolean mIssuesPingback = true;
	
		public Tab(String tabName, String url, boolean isRelativeUrl) {
			mTabName = tabName;
			mUrl = url;
			mIsRelativeUrl = isRelativeUrl;
		}

		/**
		 * Without an explicit flag the URL is treated as absolute, so url(true) returns it
		 * unchanged.
		 */
		public Tab(String tabName, String url) {
			this(tabName, url, false);
		}
		
		/**
		 * Reads fields in the order writeToParcel writes them, with the booleans stored as ints
		 * where any non-zero value means true.
		 */
		private Tab(Parcel in) {
			mTabName = in.readString();
			mUrl = in.readString();
			mPreloadHint = (in.readInt() != 0);
			mDisableCaching = (in.readInt() != 0);
			mIssuesPingback = (in.readInt() != 0);
			mIsRelativeUrl = (in.readInt() != 0);
		}

		public String name() {
			return mTabName;
		}
		
		public String url() {
			return url(false);
		}
		
		/**
		 * The base URL is prefixed only when the tab is relative and includeBaseUrl is true. For
		 * example, a relative "/help" gives the base URL followed by "/help" from url(true), but
		 * just "/help" from url(). A null URL stays null.
		 */
		public String url(boolean includeBaseUrl) {
			String realUrl = (mUrl != null) ? ((mIsRelativeUrl && includeBaseUrl) ? WebviewUrlBuilder.getBaseUrlWithLocale() + mUrl : mUrl) : null;
			return realUrl;
		}

		public Tab setPreloadHint(boolean hint) {
			mPreloadHint = hint;
			return this;
		}

		public boolean getPreloadHint() {
			return mPreloadHint;
		}
		
		public Tab setDisableCaching(boolean disable) {
			mDisableCaching = disable;
			return this;
		}

		public boolean getDisableCaching() {
			return mDisableCaching;
		}

		public Tab setIssuesPingback(boolean issuesPingback) {
			mIssuesPingback = issuesPingback;
			return this;
		}

		public boolean issuesPingback() {
			return mIssuesPingback;
		}

		/**
		 * Reports the same value as issuesPingback.
		 */
		public boolean isInternal() {
			return issuesPingback();
		}

		/**
		 * Tab does not override equals either, so this compares identity of two non-null tabs.
		 */
		public static boolean tabsAreAlike(Tab t1, Tab t2) {
			return t1 != null && t2 != null && t1.equals(t2);
		}

		public static final Parcelable.Creator<Tab> CREATOR = new Parcelable.Creator<Tab>() {
			public Tab createFromParcel(Parcel in) {
				return new Tab(in);
			}

			public Tab[] newArray(int size) {
				return new Tab[size];
			}
		};

		public int describeContents() {
			// We don't return any special descriptions of our object, so the parcelable's marshaled representation description is returned.
			return 0;
		}

		/**
		 * The four booleans are written as 1 or 0 after the name and URL, matching the read order
		 * in the Parcel constructor.
		 */
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(mTabName);
			dest.writeString(mUrl);
			dest.writeInt((mPreloadHint) ? 1 : 0);
			dest.writeInt((mDisableCaching) ? 1 : 0);
			dest.writeInt((mIssuesPingback) ? 1 : 0);
			dest.writeInt((mIsRelativeUrl) ? 1 : 0);
		}
	}
}
