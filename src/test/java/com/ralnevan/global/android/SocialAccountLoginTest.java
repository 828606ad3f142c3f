package com.ralnevan.global.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ralnevan.global.android.data.UserData;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.social.util.SocialAccountParams;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.android.network.util.Credentials;

import org.apache.http.client.CookieStore;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import platformserver.PlatformServer;
import testsupport.PlatformTestRunner;
import testsupport.SignIn;

/** The social-account login that a Facebook login feeds (RalnevanImpl.__private.loginWithSocialAccount). */
@RunWith(PlatformTestRunner.class)
public class SocialAccountLoginTest {
	private Activity activity;
	private final Object[] result = new Object[3];

	private final RalnevanImpl.__private.ILoginWithSocialAccountCallback callback = new RalnevanImpl.__private.ILoginWithSocialAccountCallback() {
		@Override
		public void onComplete(CancelableAPIStatus status, Error error, SessionData sessionData, Credentials credentials, CookieStore cookies) {
			result[0] = status;
			result[2] = credentials;
		}

		@Override
		public void onNeedsRalnevanAccount(Error error, UserData userData) {
			result[0] = error.getCode();
			result[2] = userData;
		}
	};

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		SignIn.startSdk(activity);
	}

	@Test
	public void linkedSocialAccountLogsIn() throws Exception {
		// Register a user with a Facebook account, then forget the sign-in on the device.
		MBUUser user = new MBUUser();
		user.setGamertag("fbplayer");
		user.setEmail("fbplayer@example.com");
		user.setPassword("secret-9");
		RalnevanImpl.__private.newSessionHandler().registerNewUserWithSocialAccount(user, new SocialAccountParams("fb-42", "fb-token", "facebook"),
				(CancelableAPIStatus status, Error error, SessionData data, Credentials cred, CookieStore cookies) -> result[1] = status);
		SignIn.waitFor(() -> result[1] != null);
		assertEquals(CancelableAPIStatus.success, result[1]);
		String id = PlatformServer.findUserId("fbplayer");
		Credentials.getInstance(activity).clearTokens();
		RalnevanImpl.__private.getSession().set(null, null, null);

		RalnevanImpl.__private.loginWithSocialAccount("fb-token", "fb-42", "fbplayer@example.com", "facebook", callback);
		SignIn.waitFor(() -> result[0] != null);

		assertEquals(CancelableAPIStatus.success, result[0]);
		Credentials credentials = Credentials.getInstance(activity);
		assertEquals(id, PlatformServer.userIdForToken(((Credentials) result[2]).getOAuth2Token()));
		assertEquals(id, PlatformServer.userIdForToken(credentials.getOAuth2Token()));
		assertEquals(id, PlatformServer.userIdForAuthToken(credentials.getAuthToken()));
		assertEquals(id, RalnevanImpl.__private.getSession().getUser().getId());
		assertTrue(PlatformServer.calls().contains("POST session"));
	}

	/** An unknown social account gets no sign-in: the server's 106 asks for an account, with a suggested gamertag. */
	@Test
	public void unknownSocialAccountNeedsAnAccount() throws Exception {
		RalnevanImpl.__private.loginWithSocialAccount("fb-token", "fb-99", "newcomer@example.com", "facebook", callback);
		SignIn.waitFor(() -> result[0] != null);

		assertEquals(106, result[0]);
		assertEquals("newcomer1", ((UserData) result[2]).getUsername());
		assertEquals("newcomer@example.com", ((UserData) result[2]).getEmail());
		assertNull(RalnevanImpl.__private.getSession().getUser());
	}
}
