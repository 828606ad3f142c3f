/*
 * Runs a web view dialog on behalf of a host activity. It builds the dialog and its frame, takes
 * the arch named "Classic" from the arch factory to load and present experiences into that frame,
 * and sizes the web view for the current presentation style and orientation. Results go to local
 * broadcast receivers. The host must call onCreatePostOptionalNetworkCheck (or jumpstart) before
 * onStart and the later lifecycle methods, because those use the arch created there. Cancels,
 * errors and arch requests go through broadcastAndDismiss, which stores one result list for
 * requestFinish to broadcast before it notifies the host callback.
 */
package com.ralnevan.global.android.ui.webview;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.RalnevanNotificationsImpl;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.social.common.FacebookSessionSingleton;
import com.ralnevan.global.android.ui.RalnevanActivityLifeCycleListener;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.global.android.util.Platform;
import com.ralnevan.ww.android.util.FragmentHelper;
import com.ralnevan.ww.android.util.MBToast;
import com.ralnevan.ww.android.util.ProgressDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The host forwards its lifecycle calls here; each one is logged and passed on to the listener
 * superclass. The arch calls back through the IRalnevanWebViewArchCallback methods to show
 * progress, dismiss the web view or quit.
 */
public class RalnevanWebViewActivityShard extends RalnevanActivityLifeCycleListener implements RalnevanWebViewArchFactory.IRalnevanWebViewArchCallback {

	private static final String TAG = "RalnevanWebViewActivity";

	/**
	 * Hooks back into the host: onCreate fires as the shard starts creating its objects, and
	 * onFinish fires last in requestFinish, after the result broadcast has been sent.
	 */
	@PrivateAPI
	public interface IRalnevanWebViewShardCallback {
		public void onFinish();
		public void onCreate();
	}

	/**
	 * Never null after construction, because the constructor puts a no-op implementation in place
	 * of a null callback, so later calls need no checks.
	 */
	private IRalnevanWebViewShardCallback mCallback = null;
	private RalnevanWebViewConfig mConfig;

	private Activity mActivity = null;
	private RelativeLayout mWebViewFrame = null;
	/**
	 * Sent as the "responseId" extra of every result broadcast, so receivers can match a result to
	 * their request.
	 */
	private String mResponseId = null;
	/**
	 * Set by the first broadcastAndDismiss, so only that call's data is stored; any later call is
	 * ignored.
	 */
	private boolean mDismissed;
	/**
	 * Stays null until createWebViewObjects; fixWebViewLayout and broadcastAndDismiss check for
	 * that.
	 */
	private Dialog mWebViewDialog = null;

	/**
	 * Recomputed on each fixWebViewLayout call; while it is null, fixWebViewLayout skips
	 * positioning.
	 */
	private RalnevanWebViewExperience.PresentationStyle mCurrentPresentationStyle = null;
	private RalnevanWebViewArchFactory.IRalnevanWebViewArch mArch = null;

	/**
	 * Holds the result between broadcastAndDismiss and requestFinish, because the broadcast can
	 * happen later, from the dialog's dismiss listener. Null means requestFinish sends the plain
	 * dismiss list.
	 */
	private ArrayList<String> mDataToBroadcastOnFinish;

	private String PROGRESS_DIALOG_TAG = "ralnevan_webview_progress_dialog";
	private ProgressDialogFragment mProgressDialog = null;
	/**
	 * Set by hideProgressDialog when the progress dialog was showing at pause, so
	 * reshowProgressDialog brings it back after resume. It is cleared once progress reaches 100.
	 */
	private boolean mReshowProgressDialogOnResume = false;

	public RalnevanWebViewActivityShard( Activity activity, RalnevanWebViewConfig config, String responseId, IRalnevanWebViewShardCallback callback ) {
		mActivity = activity;
		mConfig = config;
		mCallback = callback != null ? callback : new IRalnevanWebViewShardCallback() { public void onFinish() {} public void onCreate() {} };
		// Only logged; construction goes on and stores the null activity.
		if ( mActivity == null ) {
			MLog.e(TAG, "Activity passed to constructor is null!");
		}
		mResponseId = responseId;
		mDismissed = false;
	}

	public Activity activity() {
		return mActivity;
	}

	public static String getBroadcastAction() {
		// The action is named after RalnevanWebViewActivity, not this class, so receivers listening
		// for that activity's results also get this one.
		return RalnevanWebViewActivity.class.getCanonicalName() + ".Result";
	}

	/**
	 * Runs the create and start steps on the UI thread. The bundle passed is null, so this counts
	 * as a fresh start and the start experience is presented. Nothing runs if the activity is
	 * already finishing when the runnable executes.
	 */
	public void jumpstart() {
		final Activity activity = mActivity;
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(activity.isFinishing()){
					return;
				}
				onCreatePostOptionalNetworkCheck(null, activity);
				onStart();
			}
		});
	}

	/**
	 * Posts the "RalnevanUIVisible" notification through the notification center. The dialog's
	 * show listener sends true and its dismiss listener sends false.
	 */
	public void sendRalnevanUIVisibleNotification(boolean visible) {
		// The cast to the implementation type is what gives access to setVisible.
		RalnevanNotificationsImpl.RalnevanUIVisibleImpl notification = (RalnevanNotificationsImpl.RalnevanUIVisibleImpl) Notification.__private
				.notification("RalnevanUIVisible");
		notification.setVisible(visible);
		NotificationCenter.__private.getInstance().postNotification(notification);
	}

	/**
	 * Builds a title-less, full-size dialog owned by the activity, with mWebViewFrame as its
	 * content. The frame re-runs fixWebViewLayout on every size change. The cancel, dismiss and
	 * show listeners tie the dialog to the result broadcast and the visibility notification.
	 * Assigning mWebViewFrame is a side effect, so this must run before the web view is added to
	 * the frame.
	 */
	public Dialog createWebViewDialog() {
		MLog.v(TAG, "Create WebView dialog ");

		Dialog dialog = new Dialog(mActivity, RalnevanResource.getResourceStyle("Ralnevan.WebView.Opaque")) {

			// Per-dialog flags: Back and Search reach super only on their first press, and later
			// presses are swallowed, so repeated presses can't start repeated closes.
			private boolean mBackWasPressed = false;
			private boolean mSearchWasPressed = false;

			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				if ( keyCode == KeyEvent.KEYCODE_BACK ) {
					MLog.i(TAG, "WebView dialog onKeyDown - Back pressed");
				}
				// The arch gets Back first, to navigate within the web view; only when goBack
				// returns false does the press go on to close the dialog.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& mArch.goBack()) {
					return true;
				}
				boolean ret = true;
				synchronized ( this ) {
					switch ( keyCode ) {
						case KeyEvent.KEYCODE_BACK: {
							if ( mBackWasPressed ) {
								MLog.i(TAG, "WebView dialog onKeyDown - Back - Swallow");
							} else {
								MLog.i(TAG, "WebView dialog onKeyDown - Back - Send to super");
								mBackWasPressed = true;
								// In the platform Dialog, Back passed to super leads to
								// onBackPressed, which cancels a cancelable dialog and so reaches
								// cancel() below.
								ret = super.onKeyDown(keyCode, event);
							}
							break;
						}
						case KeyEvent.KEYCODE_SEARCH: {
							if ( mSearchWasPressed ) {
								MLog.i(TAG, "WebView dialog onKeyDown - Search - Swallow");
							} else {
								MLog.i(TAG, "WebView dialog onKeyDown - Search - Send to super");
								mSearchWasPressed = true;
								ret = super.onKeyDown(keyCode, event);
							}
							break;
						}
						default: {
							MLog.i(TAG, "WebView dialog onKeyDown - Other - Send to super");
							ret = super.onKeyDown(keyCode, event);
						}
					}
				}
				return ret;
			}

			@Override
			public void onBackPressed() {
				MLog.i(TAG, "WebView dialog onBackPressed");
				super.onBackPressed();
			}

			@Override
			public boolean onSearchRequested() {
				MLog.i(TAG, "WebView dialog onSearchRequested - Blocking");
				// Returning false reports that no search was started, so no search UI opens over
				// the dialog.
				return false;
			}

			@Override
			public void cancel() {
				// The arch decides first: when handleExitWebView returns true the dialog stays
				// open. Otherwise the normal cancel runs and the cancel listener broadcasts a
				// dismiss.
				if ( !mArch.handleExitWebView(false) ) {
					super.cancel();
				}
			}
		};

		dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
		dialog.getWindow().setGravity( Gravity.TOP | Gravity.LEFT );

		dialog.setOwnerActivity( mActivity );

		// Every size change of the frame, including its first layout and rotations, re-runs
		// fixWebViewLayout with the frame's new size, so the web view follows the frame.
		mWebViewFrame = new RelativeLayout(mActivity) {
			@Override
			protected void onSizeChanged(int w, int h, int ow, int oh) {
				MLog.i( "RalnevanWebViewActivity xyzzy", "Frame - onSizeChanged(" + ow + " x " + oh + " -> " + w + " x " + h + ")" );
				super.onSizeChanged(w, h, ow, oh);
				RalnevanWebViewActivityShard.this.fixWebViewLayout( getResources().getConfiguration().orientation, w, h );
			}
		};

		dialog.setContentView(mWebViewFrame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT) );

		dialog.getWindow().setLayout(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT
		);

		// Dims whatever is behind the dialog, and copies only the fullscreen bit from the host
		// window's flags. The dialog therefore hides the status bar only when the host does.
		int flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		flags |= ( getActivityFlags() & WindowManager.LayoutParams.FLAG_FULLSCREEN );
		dialog.getWindow().setFlags(flags,flags);
		dialog.getWindow().getAttributes().dimAmount = 0.6f;

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				MLog.i(TAG, "WebView dialog onCancel");
				// Any cancel, whether from Back, a tap outside the web view or cancel(), reports a
				// plain dismiss result.
				broadcastAndDismiss(createDismissMessageArray());
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				MLog.i(TAG, "WebView dialog onDismiss");
				// JavaScript is turned off first, so page scripts stop before requestFinish
				// broadcasts the stored result (or a default dismiss) and notifies the callback.
				mArch.currentWebView().getSettings().setJavaScriptEnabled( false );
				requestFinish();
				sendRalnevanUIVisibleNotification(false);
			}
		});

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				sendRalnevanUIVisibleNotification( true );
			}
		});

		return dialog;
	}

	/**
	 * Returns 0 when the activity, its window or the window attributes are missing, so
	 * createWebViewDialog can mask the fullscreen bit without null checks.
	 */
	private int getActivityFlags() {
		int retVal = 0;
		if (( mActivity != null ) && ( mActivity.getWindow() != null ) && ( mActivity.getWindow().getAttributes() != null )) {
			retVal = mActivity.getWindow().getAttributes().flags;
		}
		return retVal;
	}

	/**
	 * The current experience's presentation mode decides the style, unless there is no experience
	 * or its mode is None; in that case the web view config decides. Any orientation other than
	 * landscape counts as portrait, e.g. an undefined orientation takes the portrait style.
	 */
	private void setPresentationStyleForOrientation( int orientation ) {
		boolean landscape = ( orientation == Configuration.ORIENTATION_LANDSCAPE );
		RalnevanWebViewExperience.Experience exp = mArch.currentExperience();
		RalnevanWebViewExperience.PresentationMode mode = ( exp != null ) ? exp.presentationMode() : RalnevanWebViewExperience.PresentationMode.None;
		if ( mode != RalnevanWebViewExperience.PresentationMode.None ) {
			if ( landscape ) {
				mCurrentPresentationStyle = mode.landscapePresentationStyle();
				MLog.i(TAG, "Set presentation style " + mCurrentPresentationStyle + " (based on experience presentation mode " + mode + " in landscape)" );
			} else {
				mCurrentPresentationStyle = mode.portraitPresentationStyle();
				MLog.i(TAG, "Set presentation style " + mCurrentPresentationStyle + " (based on experience presentation mode " + mode + " in portrait)" );
			}
		} else {
			if ( landscape ) {
				mCurrentPresentationStyle = mConfig.landscapePresentationStyle();
				MLog.i(TAG, "Set presentation style " + mCurrentPresentationStyle + " (based on web view config in landscape)" );
			} else {
				mCurrentPresentationStyle = mConfig.portraitPresentationStyle();
				MLog.i(TAG, "Set presentation style " + mCurrentPresentationStyle + " (based on web view config in portrait)" );
			}
		}
	}

	/**
	 * Scales the experience's own value for this dimension to the screen size and density; when
	 * the experience or that dimension is absent, it scales defaultValue the same way. It returns
	 * null only when both are missing, and the X and Y lookups rely on that null.
	 */
	private Integer displayScaledExperienceDimension(
			RalnevanWebViewExperience.Experience experience,
			RalnevanWebViewExperience.Dimension dimension,
			int screenDimension,
			float displayDensity,
			RalnevanWebViewUtils.IntegerValue defaultValue)
	{
		Integer result = null;
		if ( experience != null ) {
			RalnevanWebViewUtils.IntegerValue iv = experience.getDimension( dimension );
			if ( iv != null ) {
				result = iv.scaledTo( screenDimension, displayDensity );
			}
		}
		if ( result == null && defaultValue != null ) {
			result = defaultValue.scaledTo( screenDimension, displayDensity );
		}
		return result;
	}

	/**
	 * Sizes and places the web view inside the frame for the current presentation style. A screen
	 * width or height of 0 or less makes it measure the host window's visible display frame
	 * instead. The new layout params and window animations are applied later on the UI thread.
	 * Nothing is positioned until a style, the dialog and a web view all exist.
	 */
	public void fixWebViewLayout( int orientation, int screenWidth, int screenHeight ) {
		boolean isTablet = Platform.isTablet( mActivity );

		// let's set proper presentation style first
		setPresentationStyleForOrientation( orientation );

		// check if we are ui-ready, so we can proceed with positioning
		if ( mCurrentPresentationStyle != null && mWebViewDialog != null && mArch.currentWebView() != null ) {

			MLog.v(TAG, "Fixing layout for " + mCurrentPresentationStyle + ", orientation " + orientation );

			Display display = mActivity.getWindowManager().getDefaultDisplay();

			// onPresentationComplete passes 0 x 0; in that case the visible display frame of the
			// host window supplies the size.
			int useScreenWidth = screenWidth;
			int useScreenHeight = screenHeight;

			if ( useScreenWidth <= 0 || useScreenHeight <= 0 ) {
				Rect visibleFrameRect = new Rect();
				mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame( visibleFrameRect );

				useScreenWidth = visibleFrameRect.width();
				useScreenHeight = visibleFrameRect.height();
			}

			DisplayMetrics displayMetrics = new DisplayMetrics();
			display.getMetrics(displayMetrics);

			int xOffset = 0;
			int yOffset = 0;
			// -1 is MATCH_PARENT, so any dimension a style does not set fills the frame. Top and
			// bottom drawers keep full width, and left and right drawers keep full height.
			int width = -1;
			int height = -1;
			int verb = RelativeLayout.CENTER_IN_PARENT;
			// True means the web view is placed by the verb rule below; false means it is placed
			// by the xOffset and yOffset margins.
			boolean absolutelyPositioned = true;
			String verbString = "";

			RalnevanWebViewExperience.Experience experience = mArch.currentExperience();

			switch ( mCurrentPresentationStyle ) {
				// Defaults to 320 x 384 dp. Each side is clamped to the screen size in use; for
				// example, a scaled width of 700 on a 600-wide frame becomes 600.
				case FloatingWindow: {
					// TODO: handle landscape vs. portrait as well when? positioning? special values of width/height?
					width = displayScaledExperienceDimension(experience, RalnevanWebViewExperience.Dimension.Width, useScreenWidth, displayMetrics.density,
							new RalnevanWebViewUtils.IntegerValue(320, RalnevanWebViewUtils.Unit.DeviceIndependentPixels));
					height = displayScaledExperienceDimension(experience, RalnevanWebViewExperience.Dimension.Height, useScreenHeight, displayMetrics.density,
							new RalnevanWebViewUtils.IntegerValue(384, RalnevanWebViewUtils.Unit.DeviceIndependentPixels));

					// The width and height are not null here because a default was passed.
					// Clamping keeps the window within the measured screen.
					width = Math.min( width, useScreenWidth );
					height = Math.min( height, useScreenHeight );

					Integer x = displayScaledExperienceDimension(experience, RalnevanWebViewExperience.Dimension.X, useScreenWidth, displayMetrics.density, null);
					Integer y = displayScaledExperienceDimension(experience, RalnevanWebViewExperience.Dimension.Y, useScreenHeight, displayMetrics.density, null);

					// Margins are used only when both X and Y are given; with just one of them,
					// the window is centered.
					if ( x != null && y != null ) {
						xOffset = x;
						yOffset = y;
						absolutelyPositioned = false;
						verbString = "absolutely positioned at [" + xOffset + ", " + yOffset + "]";
					}
					else {
						verb = RelativeLayout.CENTER_IN_PARENT;
						verbString = "center in parent";
						absolutelyPositioned = true;
					}

					break;
				}
				// Defaults to 80 percent of the screen height, clamped to that height; width stays
				// full.
				case DrawerDockTop: {
					// TODO: handle landscape vs. portrait as well when? positioning?
					height = displayScaledExperienceDimension(experience, RalnevanWebViewExperience.Dimension.Height, useScreenHeight, displayMetrics.density,
							new RalnevanWebViewUtils.IntegerValue(80, RalnevanWebViewUtils.Unit.Percent));
					height = Math.min( height, useScreenHeight );
					verb = RelativeLayout.ALIGN_PARENT_TOP;
					verbString = "align parent top";
					break;
				}
				case DrawerDockBottom: {
					// TODO: handle landscape vs. portrait as well when? positioning?
					height = displayScaledExperienceDimension(experience, RalnevanWebViewExperience.Dimension.Height, useScreenHeight, displayMetrics.density,
							new RalnevanWebViewUtils.IntegerValue(80, RalnevanWebViewUtils.Unit.Percent));
					height = Math.min( height, useScreenHeight );
					verb = RelativeLayout.ALIGN_PARENT_BOTTOM;
					verbString = "align parent bottom";
					break;
				}
				// On a tablet the drawer defaults to 480 dp wide. On a phone it defaults to 80
				// percent of the width in portrait; in other orientations it defaults to the
				// display height in raw pixels, so a landscape drawer is about as wide as the
				// screen is tall. The result is then clamped to the screen width.
				case DrawerDockLeft: {
					// TODO: handle landscape vs. portrait as well when? positioning?
					if ( isTablet ) {
						width = displayScaledExperienceDimension(experience, RalnevanWebViewExperience.Dimension.Width, useScreenWidth, displayMetrics.density,
								new RalnevanWebViewUtils.IntegerValue(480, RalnevanWebViewUtils.Unit.DeviceIndependentPixels));
						width = Math.min( width, useScreenWidth );
					}
					else {
						if ( orientation == Configuration.ORIENTATION_PORTRAIT ) {
							width = displayScaledExperienceDimension(experience, RalnevanWebViewExperience.Dimension.Width, useScreenWidth, displayMetrics.density,
									new RalnevanWebViewUtils.IntegerValue(80, RalnevanWebViewUtils.Unit.Percent));
						}
						else {
							width = displayScaledExperienceDimension(experience, RalnevanWebViewExperience.Dimension.Width, useScreenWidth, displayMetrics.density,
									new RalnevanWebViewUtils.IntegerValue(display.getHeight(), RalnevanWebViewUtils.Unit.UnscaledPixels));
						}

						width = Math.min( width, useScreenWidth );
					}
					verb = RelativeLayout.ALIGN_PARENT_LEFT;
					verbString = "align parent left";
					break;
				}
				// Same sizing as the left drawer, aligned to the right edge instead.
				case DrawerDockRight: {
					// TODO: handle landscape vs. portrait as well when? positioning?
					if ( isTablet ) {
						width = displayScaledExperienceDimension(experience, RalnevanWebViewExperience.Dimension.Width, useScreenWidth, displayMetrics.density,
								new RalnevanWebViewUtils.IntegerValue(480, RalnevanWebViewUtils.Unit.DeviceIndependentPixels));
						width = Math.min( width, useScreenWidth );
					}
					else {
						if ( orientation == Configuration.ORIENTATION_PORTRAIT ) {
							width = displayScaledExperienceDimension(experience, RalnevanWebViewExperience.Dimension.Width, useScreenWidth, displayMetrics.density,
									new RalnevanWebViewUtils.IntegerValue(80, RalnevanWebViewUtils.Unit.Percent));
						}
						else {
							width = displayScaledExperienceDimension(experience, RalnevanWebViewExperience.Dimension.Width, useScreenWidth, displayMetrics.density,
									new RalnevanWebViewUtils.IntegerValue(display.getHeight(), RalnevanWebViewUtils.Unit.UnscaledPixels));
						}

						width = Math.min( width, useScreenWidth );
					}
					verb = RelativeLayout.ALIGN_PARENT_RIGHT;
					verbString = "align parent right";
					break;
				}
			}

			MLog.i(TAG+" xyzzy", String.format("Positioning WebView at [%4d x %4d]\n                within [%4d x %4d], " + verbString,
					width, height, useScreenWidth, useScreenHeight));

			final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( width , height );
			if ( absolutelyPositioned ) {
				params.addRule(verb, RelativeLayout.TRUE);
			}
			else {
				params.leftMargin = xOffset;
				params.topMargin = yOffset;
			}
			params.alignWithParent = true;

			// Apply the layout on the UI thread after a short delay
			final Timer timer = new Timer();
			// The timer fires on its own thread after 1 ms. The task cancels the timer so its
			// thread ends after this single run, then posts the layout work to the UI thread,
			// where view changes must happen.
			timer.schedule( new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					mActivity.runOnUiThread( new Runnable() {
						@Override
						public void run() {
							mArch.currentWebView().setLayoutParams( params );
							// The dialog's window animations follow the chosen style, so a style
							// change also changes how the dialog enters and leaves.
							mWebViewDialog.getWindow().setWindowAnimations(RalnevanResource.getResourceStyle( mCurrentPresentationStyle.getAnimations() ));
						}
					} );
				}
			}, 1 );
		}
	}

	@Override
	public void broadcastAndExitNetworkUnavailable(final Activity activity) {
		MBToast.makeText(activity, RalnevanResource.getResourceString("ralnevan_no_network_message")).show();
		broadcastAndDismiss( createErrorBroadcastMessage( ErrorMap.NETWORK_UNAVAILABLE ) );
	}

	/**
	 * Creates the dialog and the arch, then starts the first experience. If no sitemap exists, one
	 * is downloaded first; the experience is presented only if that succeeds, and a failure is
	 * reported as an error result. If a sitemap exists, the experience is presented at once and a
	 * refresh download follows.
	 */
	public void onCreatePostOptionalNetworkCheck(Bundle savedInstanceState, Activity activity) {
		MLog.i( "RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onCreate()" );
		super.onCreate(savedInstanceState, activity);
		mCallback.onCreate();

		boolean configTimeNetworkError = !RalnevanImpl.__private.hasNetwork();
		// The dialog does not exist yet, so broadcastAndDismiss goes straight to requestFinish.
		// Creation below still runs, and mDismissed keeps later dismissals from broadcasting a
		// second result.
		if ( configTimeNetworkError ) {
			MLog.i(TAG, "Broadcast and dismiss with network unavailable message");
			broadcastAndDismiss( createErrorBroadcastMessage( ErrorMap.NETWORK_UNAVAILABLE ) );
		}

		createWebViewObjects(savedInstanceState, activity);

		// Only a fresh create presents the start experience. On a restore, the saved bundle is
		// handed to the arch's onCreate in createWebViewObjects instead.
		final boolean startExperienceOnSuccess = ( savedInstanceState == null );

		if ( ! RalnevanWebViewSitemap.sitemapExists() ) {
			MLog.i(TAG, "No sitemap. Attempting to download.");
			RalnevanWebViewSitemap.downloadSitemap( "PreOpenWebView", new RalnevanWebViewSitemap.IDownloadSitemapCallback() {
				@Override
				public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
					if ( status == SimpleAPIStatus.success ) {
						MLog.i(TAG, "Sitemap downloaded successfully.");
						if ( startExperienceOnSuccess ) {
							presentStartExperience();
						}
					} else {
						MLog.e(TAG, "Sitemap failed to download: " + error.getLocalizedDescription() );
						broadcastAndDismiss(createErrorBroadcastMessage(error));
					}
				}
			}, this );
		} else {
			if ( startExperienceOnSuccess ) {
				presentStartExperience();
				// The refresh passes a null callback, so its outcome does not affect the
				// experience already presented.
				RalnevanWebViewSitemap.downloadSitemap( true, "PostOpenWebView", null, null );
			}
		}
	}

	/**
	 * Presents the configured start experience with its options, on the configured tab when one is
	 * named and on the experience's default tab otherwise. Without a start experience name nothing
	 * is presented and the dialog stays hidden.
	 */
	private void presentStartExperience() {
		final String startExperienceName = mConfig.startExperienceName();
		if ( startExperienceName != null ) {
			final String startExperienceTabName = mConfig.startExperienceTabName();
			if ( startExperienceTabName != null ) {
				MLog.i(TAG, "Presenting start experience " + startExperienceName + " tab " + startExperienceTabName);
				mArch.presentExperienceWithTabAndOptions(mActivity, startExperienceName, mConfig.experienceOptions(), startExperienceTabName, null);
			} else {
				MLog.i(TAG, "Presenting start experience " + startExperienceName + " (default tab)");
				mArch.presentExperienceWithOptions(mActivity, startExperienceName, mConfig.experienceOptions() );
			}
		}
	}

	/**
	 * Called after each presentation. When the current experience's touch-outside setting resolves
	 * to true, clicks on the frame around the web view cancel the dialog. The config's value is
	 * the fallback passed to toBoolean.
	 */
	private void configureForCurrentExperienceAndTab() {
		if ( mArch == null ) {
			mWebViewFrame.setOnClickListener(null);
		} else {
			RalnevanWebViewExperience.Experience exp = mArch.currentExperience();
			if ( exp.getDismissOnTouchOutside().toBoolean( mConfig.getDismissOnTouchOutside() ) ) {
				mWebViewFrame.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MLog.i(TAG, "WebView frame onClick");
						mWebViewDialog.cancel();
					}
				});
			} else {
				mWebViewFrame.setOnClickListener(null);
			}
		}
	}

	/**
	 * The order matters. The dialog comes first because it creates mWebViewFrame, then the arch
	 * and its web view, which is added to that frame. Presentation errors from the arch report and
	 * dismiss; completion lays out and shows the dialog, then sends the experience data to the
	 * page.
	 */
	private void createWebViewObjects(Bundle savedInstanceState, final Activity activity) {
		mWebViewDialog = createWebViewDialog();

		mArch = RalnevanWebViewArchFactory.fromName("Classic");

		mArch.onCreate(savedInstanceState, activity, mConfig, new RalnevanWebViewArchFactory.IPresentExperienceCallback() {
			@Override
			public void onPresentationError(com.ralnevan.global.android.lang.Error error) {
				MLog.e(TAG, "Experience failed to present: " + error.getDescription() );
				broadcastAndDismiss( createErrorBroadcastMessage( error ) );
			}

			@Override
			public void onPresentationComplete(RalnevanWebViewArchFactory.PresentedState presentedState
					, RalnevanWebView webView
					, RalnevanWebViewExperience.Experience presentedExperience
					, JSONObject experienceOptions, RalnevanWebViewExperience.Tab presentedTab, JSONObject tabOptions, RalnevanWebViewExperience.Tab lastTab) {
				MLog.i(TAG, "Presentation complete: " + presentedState );

				// A size of 0 x 0 makes fixWebViewLayout measure the visible display frame.
				fixWebViewLayout(mActivity.getResources().getConfiguration().orientation, 0, 0);
				mWebViewDialog.show();
				configureForCurrentExperienceAndTab();
				// The injector gets the presented experience and tab data, then the launched,
				// tab-shown and tab-presented calls are made in that order before commit().
				RalnevanWebViewUtils.JavaScriptInjector injector = new RalnevanWebViewUtils.JavaScriptInjector( webView, activity );
				injector.setExperienceAndTabData( presentedExperience, experienceOptions, presentedTab, tabOptions, lastTab );
				injector.callOnExperienceLaunched();
				injector.callOnTabShown();
				injector.callOnTabPresented( presentedTab.name() );
				injector.commit();
			}
		}, this);
		// Set again in onResume, so it refers to this shard's arch whenever this host is resumed.
		JSUIWindow.setArch(mArch);

		mWebViewFrame.addView( mArch.currentWebView(), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT) );

		// A style is chosen before the first show, so one exists even before the frame's first
		// size change.
		setPresentationStyleForOrientation(mActivity.getResources().getConfiguration().orientation);
		// Showing and then hiding at once appears to create the dialog window while keeping it
		// invisible. The real show() happens in onPresentationComplete once an experience is
		// ready.
		mWebViewDialog.show();
		mWebViewDialog.hide();
	}
	public void onResume() {
		MLog.i("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onResume()");
		JSUIWindow.setArch( mArch );
		super.onResume();
	}
	/**
	 * A network error is raised only when no document has loaded yet and there is no network; a
	 * document that has already loaded stays open offline.
	 */
	public void onStart() {
		MLog.i("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onStart()");
		MLog.v(TAG, "onStart. Document loaded: " + mArch.currentDocumentLoader().documentLoaded() + ". Has network: " + RalnevanImpl.__private.hasNetwork() + ".");

		super.onStart();

		boolean runtimeNetworkError = (!mArch.currentDocumentLoader().documentLoaded()) && (!RalnevanImpl.__private.hasNetwork());
		if ( runtimeNetworkError ) {
			MLog.i(TAG, "Broadcast and dismiss with network unavailable message");
			broadcastAndDismiss( createErrorBroadcastMessage( ErrorMap.NETWORK_UNAVAILABLE ) );
		}
	}

	/**
	 * Element 0 is a DismissableAPIStatus ordinal as a string and element 1 a description. A
	 * dismiss result is therefore [ordinal of dismiss, null], while error results add the code as
	 * element 2.
	 */
	public static ArrayList<String> createDismissMessageArray() {
		ArrayList<String> list = new ArrayList<String>();
		list.add( String.valueOf( DismissableAPIStatus.dismiss.ordinal() ) );
		list.add( null );
		return list;
	}

	/**
	 * When the dialog is showing, dismissing it lets the dismiss listener call requestFinish.
	 * Otherwise, which includes a dialog that was shown and then hidden, requestFinish runs
	 * directly. Either way the stored data is broadcast.
	 */
	public void broadcastAndDismiss(ArrayList<String> data) {
		if ( !mDismissed ) {
			mDismissed = true;
			mDataToBroadcastOnFinish = data;
			if ( mWebViewDialog != null && mWebViewDialog.isShowing() ) {
				mWebViewDialog.dismiss();
			} else {
				requestFinish();
			}
		}
	}

	/**
	 * Stops the arch when there is one, broadcasts the stored data or a default dismiss, and
	 * clears the data so a repeat call sends only a plain dismiss. The callback is notified last,
	 * after the broadcast.
	 */
	public void requestFinish() {
		if ( mArch != null ) {
			mArch.onFinish();
		}
		broadcastArrayList(mDataToBroadcastOnFinish);
		mDataToBroadcastOnFinish = null;
		mCallback.onFinish();
	}

	/**
	 * Sent through LocalBroadcastManager on the application context, so only receivers in this
	 * process that are registered for getBroadcastAction() get it.
	 */
	private void broadcastArrayList(ArrayList<String> data) {
		if ( data == null ) {
			data = createDismissMessageArray();
		}
		MLog.v(TAG, "Broadcasting array to receivers." );
		Intent intent = new Intent(getBroadcastAction());
		intent.putExtra("responseId", mResponseId);
		intent.putStringArrayListExtra("array", data);
		LocalBroadcastManager.getInstance(RalnevanImpl.__private.getContext()).sendBroadcast(intent);
	}

	/**
	 * hideProgressDialog records whether the progress dialog was showing before dismissing it, so
	 * onPostResume can bring it back.
	 */
	public void onPause() {
		MLog.i("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onPause()");
		hideProgressDialog();

		super.onPause();
	}
	public void onPostResume() {
		MLog.i("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onPostResume()");
		super.onPostResume();
		reshowProgressDialog();
	}


	public void onSaveInstanceState(Bundle outState) {
		MLog.i("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onSaveInstanceState()");
		super.onSaveInstanceState(outState);
		// Placeholder entry so the saved state bundle is never empty
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		// The arch writes its own state into the same bundle, after the placeholder entry.
		mArch.onSaveInstanceState( outState );
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		MLog.i("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onRestoreInstanceState()");
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void onPostCreate(Bundle savedInstanceState) {
		MLog.i("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onPostCreate()");
		super.onPostCreate(savedInstanceState);
	}
	public void onRestart() {
		MLog.i("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onRestart()");
		super.onRestart();
	}
	public void onStop() {
		MLog.i("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onStop()");
		super.onStop();
	}
	public void onDestroy() {
		MLog.i("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onDestroy()");
		super.onDestroy();
	}
	public void onUserLeaveHint() {
		MLog.i("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onUserLeaveHint()");
		super.onUserLeaveHint();
	}
	public void onNewIntent(Intent intent) {
		MLog.i("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onNewIntent()");
		super.onNewIntent(intent);
	}
	public void onConfigurationChanged(Configuration newConfig) {
		MLog.i("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
	}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		MLog.i("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onActivityResult()");
		// The Facebook session singleton sees the result before the listener superclass does.
		FacebookSessionSingleton.getInstance().onActivityResult(this.activity(), requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestShowProgressDialog(int progress) {
		this.showProgressDialog( progress );
	}

	@Override
	public void onRequestSetProgress(int progress) {
		this.setProgressDialogProgress(progress);
	}

	@Override
	public void onRequestSetProgressDialogMessage(String message) {
		this.setProgressDialogMessage( message );
	}

	@Override
	public void onRequestDismissProgressDialog() {
		this.dismissProgressDialog();
	}

	/**
	 * A null list becomes the plain dismiss result; any other list is copied into an ArrayList,
	 * the type that broadcastAndDismiss takes.
	 */
	@Override
	public void onRequestDismissWebView( List<String> data ) {
		if ( data == null ) {
			broadcastAndDismiss( createDismissMessageArray() );
		} else {
			broadcastAndDismiss( new ArrayList<String>( data ) );
		}
	}

	@Override
	public void onRequestQuitApplication(Activity activity) {
		MLog.i(TAG, "Quitting application (send to back)");
		boolean ret = false;
		if ( activity != null ) {
			ret = activity.moveTaskToBack( true );
			broadcastAndDismiss( createDismissMessageArray() );
		}
		if ( !ret ) {
			MLog.e( TAG, "Couldn't move task to back");
		}
	}

	/**
	 * Creates the fragment once, as a determinate dialog that can't be cancelled, and resets it on
	 * every call. It adds the fragment only when it is not already added. Progress outside 0 to
	 * 100 is not applied; for example, -1 shows the dialog with the value reset() left.
	 */
	private void showProgressDialog( int progress ) {

		if ( mProgressDialog == null ) {
			mProgressDialog = new ProgressDialogFragment();
			Bundle args = new Bundle();
			args.putBoolean("indeterminate", false);
			mProgressDialog.setArguments(args);
			mProgressDialog.setCancelable(false);
		}

		mProgressDialog.reset();

		if (mProgressDialog != null && !mProgressDialog.isAdded()) {
			FragmentManager fm = FragmentHelper.getFragmentManagerForActivity(mActivity);

			FragmentTransaction ft = fm.beginTransaction();
			MLog.i(TAG, "ProgressDialogFragment show");

			// Only a fragment still held by a fragment manager is removed first: support-v4's
			// manager throws on removing a fragment it never added while it holds none.
			if (mProgressDialog.getFragmentManager() != null) {
				ft.remove(mProgressDialog);
			}
			ft.add(mProgressDialog, PROGRESS_DIALOG_TAG);

			// commitAllowingStateLoss lets the add go through even after the host's state has been
			// saved.
			ft.commitAllowingStateLoss();
		}

		if ( progress >= 0 && progress <= 100 ) {
			setProgressDialogProgress( progress );
		}
	}

	private void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isAdded()) {
			MLog.i(TAG, "ProgressDialogFragment dismiss");
			mProgressDialog.dismissAllowingStateLoss();
		}
	}

	private void setProgressDialogMessage( String message ) {
		if ( mProgressDialog != null ) {
			mProgressDialog.setMessage( message );
		}
	}

	/**
	 * A value of 100 or more counts as done, so no reshow follows the next resume.
	 */
	private void setProgressDialogProgress(int progress) {
		if ( mProgressDialog != null ) {
			MLog.v(TAG, "ProgressDialogFragment set progress to " + progress);
			mProgressDialog.setProgress( progress );
			if ( progress >= 100 ) {
				mReshowProgressDialogOnResume = false;
			}
		}
	}

	/**
	 * The flag is read before dismissing, so it records whether the dialog was added at the moment
	 * of the call.
	 */
	public void hideProgressDialog() {
		mReshowProgressDialogOnResume = ( mProgressDialog != null && mProgressDialog.isAdded() );
		dismissProgressDialog();
	}

	/**
	 * The flag is cleared first, so this reshows at most once per hide. The dialog is shown again
	 * only when it is not added and its last progress is below 100; for example, a dialog hidden
	 * at 40 comes back at 40.
	 */
	public void reshowProgressDialog() {
		if ( mReshowProgressDialogOnResume ) {
			mReshowProgressDialogOnResume = false;
			if ( mProgressDialog == null || !mProgressDialog.isAdded() ) {
				int progress = mProgressDialog.getProgress();
				if ( progress < 100 ) {
					showProgressDialog(progress);
				}
			}
		}
	}

	/**
	 * Builds [error ordinal, description, code as a string]; for example, code 5 with description
	 * "x" gives [error ordinal, "x", "5"].
	 */
	public static ArrayList<String> createErrorBroadcastMessage(int code, String description) {
		ArrayList<String> list = new ArrayList<String>();
		list.add( String.valueOf( DismissableAPIStatus.error.ordinal() ) );
		list.add( description );
		list.add( String.valueOf(code) );
		return list;
	}

	/**
	 * Takes the code and localized description from the Error object.
	 */
	public static ArrayList<String> createErrorBroadcastMessage(com.ralnevan.global.android.lang.Error error) {
		return createErrorBroadcastMessage( error.getCode(), error.getLocalizedDescription() );
	}

	/**
	 * Takes the code and localized description from the ErrorMap entry.
	 */
	public static ArrayList<String> createErrorBroadcastMessage(ErrorMap errorMap) {
		return createErrorBroadcastMessage( errorMap.getCode(), errorMap.getLocalizedDescription() );
	}
}
