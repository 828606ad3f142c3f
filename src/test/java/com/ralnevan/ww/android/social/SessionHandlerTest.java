package com.ralnevan.ww.android.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.SessionHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.android.network.util.Credentials;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import platformserver.PlatformServer;
import testsupport.PlatformTestRunner;
import testsupport.SignIn;

/** Sign-in from Java through the SDK's session handler (WWSessionHandler) and the stand-in server. */
@RunWith(PlatformTestRunner.class)
public class SessionHandlerTest {

	private final Object[] result = new Object[2];

	private final SessionHandler.ILoginWithUsernameAndPasswordCallback callback = new SessionHandler.ILoginWithUsernameAndPasswordCallback() {
		@Override
		public void onComplete(CancelableAPIStatus status, Error error, SessionData data, Credentials cred, CookieStore cookieStore) {
			result[0] = status;
			result[1] = error;
		}
	};

	@Test
	public void passwordLoginFillsCredentialsAndSession() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String id = SignIn.signIn(activity);
		Credentials credentials = Credentials.getInstance(activity);
		assertEquals(id, PlatformServer.userIdForToken(credentials.getOAuthToken()));
		assertEquals(id, PlatformServer.userIdForToken(credentials.getOAuth2Token()));
		assertEquals(id, PlatformServer.userIdForAuthToken(credentials.getAuthToken()));
		assertEquals(id, RalnevanImpl.__private.getSession().getUser().getId());
	}

	@Test
	public void wrongPasswordEndsInTheServersError() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SignIn.startSdk(activity);
		PlatformServer.registerUser("bob", "bob@example.com", "bob-pw");

		RalnevanImpl.__private.newSessionHandler().loginWithUsernameAndPassword("bob@example.com", "not-bobs", callback);
		SignIn.waitFor(() -> result[0] != null);

		assertEquals(CancelableAPIStatus.error, result[0]);
		assertEquals(100, ((ServerError) result[1]).getCode());
		assertEquals("", Credentials.getInstance(activity).getOAuthToken());
	}

	/** Registers the user through the SDK's session handler and waits for its answer. */
	private void register(MBUUser user) throws Exception {
		RalnevanImpl.__private.newSessionHandler().registerNewUser(user, (status, error, data, cred, cookieStore) -> {
			result[0] = status;
			result[1] = error;
		});
		SignIn.waitFor(() -> result[0] != null);
	}

	@Test
	public void registeringATakenGamertagGetsTheServersErrorBody() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SignIn.startSdk(activity);
		PlatformServer.registerUser("carol", "carol@example.com", "pw");
		MBUUser user = new MBUUser();
		user.setGamertag("carol");
		user.setEmail("other@example.com");
		user.setPassword("pw");

		register(user);

		assertEquals(CancelableAPIStatus.error, result[0]);
		assertEquals(102, ((ServerError) result[1]).getCode());
	}

	@Test
	public void aNewUsersDisplayNameHasASpaceBetweenTheNames() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SignIn.startSdk(activity);
		MBUUser user = new MBUUser();
		user.setGamertag("ann");
		user.setEmail("ann@example.com");
		user.setPassword("pw");
		user.setFirstName("Ann");
		user.setLastName("Lee");

		register(user);

		assertEquals(CancelableAPIStatus.success, result[0]);
		assertEquals("Ann Lee", RalnevanImpl.__private.getSession().getUser().getDisplayName());
	}

	@Test
	public void registeringWithoutAnEmailGetsTheServersError() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SignIn.startSdk(activity);
		MBUUser user = new MBUUser();
		user.setGamertag("erin");
		// As a Facebook account without an email address gives it.
		user.setEmail(null);
		user.setPassword("pw");

		register(user);

		assertEquals(CancelableAPIStatus.error, result[0]);
		assertEquals(103, ((ServerError) result[1]).getCode());
	}

	@Test
	public void aSecondStartLogsInWithTheStoredSession() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String id = SignIn.signIn(activity);
		String authToken = Credentials.getInstance(activity).getAuthToken();
		String oldToken = Credentials.getInstance(activity).getOAuthToken();

		// A new process: only what the SDK stored is left.
		java.lang.reflect.Field instance = Credentials.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		RalnevanImpl.__private.getSession().set(null, null, null);
		java.lang.reflect.Field appConfig = RalnevanImpl.class.getDeclaredField("appConfig");
		appConfig.setAccessible(true);
		appConfig.set(RalnevanImpl.getInstance(), null);
		Ralnevan.initialize(activity, ServerMode.SANDBOX, "test-app", "1.0", "test-consumer-key", "test-consumer-secret");
		SignIn.waitFor(() -> RalnevanImpl.__private.getSession().getUser() != null);

		assertEquals(id, RalnevanImpl.__private.getSession().getUser().getId());
		Credentials credentials = Credentials.getInstance(activity);
		assertEquals(authToken, credentials.getAuthToken());
		assertNotEquals(oldToken, credentials.getOAuthToken());
		assertEquals(id, PlatformServer.userIdForToken(credentials.getOAuthToken()));
	}

	@Test
	public void forgotPasswordSendsTheResetForTheEmail() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SignIn.startSdk(activity);
		PlatformServer.registerUser("dan", "dan@example.com", "pw");

		RalnevanImpl.__private.newSessionHandler().forgotPassword("dan@example.com", new SessionHandler.IForgotPasswordCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, Error error) {
				result[0] = status;
			}
		});
		SignIn.waitFor(() -> result[0] != null);

		assertEquals(SimpleAPIStatus.success, result[0]);
		assertEquals(List.of("dan@example.com"), PlatformServer.passwordResets());
	}

	@Test
	public void validationAnswersTakenOrFreeFromTheServersUsers() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SignIn.startSdk(activity);
		PlatformServer.registerUser("erin", "erin@example.com", "pw");
		final List<String> answers = new ArrayList<String>();
		SessionHandler handler = RalnevanImpl.__private.newSessionHandler();

		for (final String name : new String[] { "erin", "frank" }) {
			handler.validateGamerTag(name, new IRalnevanHttpResponseHandler.__private.OnValidateGamerTagResponseHandler() {
				@Override
				public void onSuggestions(Collection<String> suggestions) {
					answers.add(name + " taken " + suggestions);
				}

				@Override
				public void onSuccess() {
					answers.add(name + " free");
				}

				@Override
				public void onError(Error reason) {
					answers.add(name + " error " + reason);
				}
			});
			SignIn.waitFor(() -> answers.size() % 2 == 1);
			handler.validateEmail(name + "@example.com", new IRalnevanHttpResponseHandler.__private.OnValidateEmailResponseHandler() {
				@Override
				public void onSuccess() {
					answers.add(name + "@example.com free");
				}

				@Override
				public void onError(Error reason) {
					answers.add(name + "@example.com taken " + ((ServerError) reason).getCode());
				}
			});
			SignIn.waitFor(() -> answers.size() % 2 == 0);
		}

		assertEquals(List.of("erin taken [erin1, erin2, erin3]", "erin@example.com taken 102", "frank free", "frank@example.com free"), answers);
	}
}
