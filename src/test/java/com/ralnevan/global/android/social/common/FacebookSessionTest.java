package com.ralnevan.global.android.social.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.Ralnevan.__private.RalnevanFacebookGuestUserStatus;
import com.ralnevan.global.android.data.FacebookUser;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.android.network.util.Credentials;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import platformserver.PlatformServer;
import platformserver.Social;
import testsupport.PlatformTestRunner;
import testsupport.SignIn;

@RunWith(PlatformTestRunner.class)
public class FacebookSessionTest {
	private Activity activity;
	private final List<Object> results = new ArrayList<Object>();

	@Before
	public void setUp() throws Exception {
		// The Facebook session is static per sandbox: start it afresh, with the SDK and nobody signed in.
		java.lang.reflect.Field instance = FacebookSessionSingleton.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		SignIn.startSdk(activity);
	}

	/** The Facebook login the session started: it runs in FacebookInitActivity and ends cancelled. */
	private void facebookLoginEnds() {
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FacebookInitActivity.class.getName(), started.getComponent().getClassName());
		ActivityController<FacebookInitActivity> login = Robolectric.buildActivity(FacebookInitActivity.class, started).setup();
		ShadowLooper.idleMainLooper();
		assertTrue(login.get().isFinishing());
	}

	private void assertSignInUnchanged() {
		assertFalse(Ralnevan.__private.isLoggedIn());
		assertNull(RalnevanImpl.__private.getSession().getUser());
		assertNull(activity.getSharedPreferences("FBPrefs", Activity.MODE_PRIVATE).getString("fb_access_token", null));
	}

	private static int code(Error error) {
		return error == null ? 0 : error.getCode();
	}

	@Test
	public void loginEndsCancelled() {
		FacebookSession facebook = FacebookSessionSingleton.getInstance();
		facebook.loginToFacebook(activity, new FacebookSession.ILoginToFacebookCallback() {
			@Override
			public void onComplete(CancelableAPIStatus status, Error error) {
				results.add(status);
				results.add(code(error));
			}
		});
		facebookLoginEnds();
		facebook.loginToRalnevanWithFacebook(new FacebookSession.ILoginToRalnevanWithFacebookCallback() {
			@Override
			public void onComplete(CancelableAPIStatus status, Error error, JSONObject user, SessionData sessionData, Credentials credentials, CookieStore cookies) {
				results.add(status);
				results.add(sessionData);
			}

			@Override
			public void onNeedsRalnevanAccount(Error error, JSONObject user) {
				results.add("needs account");
			}
		});
		facebookLoginEnds();
		assertEquals(Arrays.<Object>asList(CancelableAPIStatus.error, ErrorMap.FACEBOOK_CANCEL.getCode(), CancelableAPIStatus.cancel, null), results);
		assertSignInUnchanged();
	}

	@Test
	public void guestUpgradeEndsInError() {
		FacebookSessionSingleton.getInstance().upgradeGuestUserWithFacebook("guest", "a@b.example", "fb1", "A", "B", "1980-01-01", 0,
				new Auth.IUpgradeGuestUserWithFacebookCallback() {
					@Override
					public void onComplete(SimpleAPIStatus status, Error error) {
						results.add(status);
						results.add(code(error));
					}
				});
		facebookLoginEnds();
		assertEquals(Arrays.<Object>asList(SimpleAPIStatus.error, ErrorMap.FACEBOOK_CANCEL.getCode()), results);
		assertSignInUnchanged();
	}

	@Test
	public void userDetailsAndStatusEndCancelled() {
		FacebookSession facebook = FacebookSessionSingleton.getInstance();
		facebook.getFacebookUserDetails(new Auth.IGetFacebookUserDetailsCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, Error error, JSONObject details) {
				results.add(status);
				results.add(code(error));
				results.add(details);
			}
		});
		facebookLoginEnds();
		facebook.checkGuestUserFacebookStatus(new Auth.IGetFacebookUserDetailStatusCallback() {
			@Override
			public void onComplete(RalnevanFacebookGuestUserStatus status, Error error, JSONObject details) {
				results.add(status);
				results.add(details);
			}
		});
		facebookLoginEnds();
		assertEquals(Arrays.<Object>asList(SimpleAPIStatus.error, ErrorMap.FACEBOOK_CANCEL.getCode(), null, RalnevanFacebookGuestUserStatus.cancelled, null), results);
		assertSignInUnchanged();
	}

	@Test
	public void friendsNeedASession() {
		FacebookSessionSingleton.getInstance().getFriends(activity, 10, 0, new FacebookSession.IGetFriendsCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, Error error, List<FacebookUser> friends) {
				results.add(status);
				results.add(code(error));
				results.add(friends);
			}
		});
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.<Object>asList(SimpleAPIStatus.error, ErrorMap.FACEBOOK_INVALID_SESSION.getCode(), null), results);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertSignInUnchanged();
	}

	/** Graph requests, and the revoke built on one, answer with Facebook's error. */
	@Test
	public void graphRequestsAnswerWithAnError() {
		FacebookSession facebook = FacebookSessionSingleton.getInstance();
		facebook.request("me", new FacebookSession.FBRequestResult() {
			@Override
			public void onSuccess(JSONObject result) {
				results.add(result);
			}

			@Override
			public void onError(Error error) {
				results.add(code(error));
			}

			@Override
			public void onCancel() {
				results.add("cancel");
			}
		});
		facebook.revokePermissions(activity, new FacebookSession.IRevokePermissionsCallback() {
			@Override
			public void onComplete(CancelableAPIStatus status, JSONObject jsonObject, Error error) {
				results.add(status);
				results.add(code(error));
			}
		});
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.<Object>asList(ErrorMap.FACEBOOK_ERROR.getCode(), CancelableAPIStatus.error, ErrorMap.FACEBOOK_ERROR.getCode()), results);
		assertSignInUnchanged();
	}

	/** Linking sends the stand-in's empty Facebook token to the server, which refuses it. */
	@Test
	public void linkAccountIsRefused() throws Exception {
		String id = SignIn.signIn(activity);
		String token = Credentials.getInstance(activity).getOAuth2Token();
		FacebookSessionSingleton.getInstance().linkCurrentUserToCurrentFacebookAccount("fb-7", "Ann", "Lee",
				new FacebookSession.ILinkCurrentUserToCurrentFacebookAccountCallback() {
					@Override
					public void onComplete(SimpleAPIStatus status, Error error) {
						results.add(status);
						results.add(code(error));
					}
				});
		SignIn.waitFor(() -> !results.isEmpty());
		assertEquals(Arrays.<Object>asList(SimpleAPIStatus.error, 103), results);
		assertTrue(PlatformServer.calls().contains("PUT users/" + id));
		assertEquals(token, Credentials.getInstance(activity).getOAuth2Token());
		assertEquals(id, RalnevanImpl.__private.getSession().getUser().getId());
	}

	/** A game with a Facebook reward campaign: sharing and inviting find the code; each dialog's Facebook login ends cancelled. */
	@Test
	public void shareInviteAndRequestsDialogsEndCancelled() throws Exception {
		String id = SignIn.signIn(activity);
		Social.addGame("test-app", "Test Game", "com.example.game");
		Social.addRewardCampaign("test-app", "gems", "facebook");
		FacebookSession facebook = FacebookSessionSingleton.getInstance();
		facebook.showShareDialog(activity, new FacebookSession.IShowShareDialogCallback() {
			@Override
			public void onComplete(CancelableAPIStatus status, Error error) {
				results.add(status);
				results.add(code(error));
			}
		});
		SignIn.waitFor(() -> !results.isEmpty() || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		facebookLoginEnds();
		facebook.showInviteDialog(activity, "fb-friend", new FacebookSession.IShowInviteDialogCallback() {
			@Override
			public void onComplete(CancelableAPIStatus status, Error error) {
				results.add(status);
				results.add(code(error));
			}
		});
		SignIn.waitFor(() -> results.size() > 2 || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		facebookLoginEnds();
		facebook.showRequestsDialog(activity, "title", new Bundle(), new FacebookSession.IShowRequestsDialogCallback() {
			@Override
			public void onComplete(CancelableAPIStatus status, Error error) {
				results.add(status);
				results.add(code(error));
			}
		});
		facebookLoginEnds();
		int cancel = ErrorMap.FACEBOOK_CANCEL.getCode();
		assertEquals(Arrays.<Object>asList(CancelableAPIStatus.cancel, cancel, CancelableAPIStatus.cancel, cancel, CancelableAPIStatus.cancel, cancel), results);
		assertEquals(id, RalnevanImpl.__private.getSession().getUser().getId());
	}
}
