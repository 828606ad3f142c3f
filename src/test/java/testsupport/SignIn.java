package testsupport;

import android.app.Activity;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.android.network.util.Credentials;
import com.selvolix.gamejs.NgJNI;
import com.selvolix.gamejs.activity.GameJSActivity;
import com.selvolix.gamejs.activity.GameJSActivityTest;

import java.util.concurrent.Callable;

import org.apache.http.client.CookieStore;
import org.robolectric.shadows.ShadowLooper;

import platformserver.PlatformServer;

/**
 * Test helper: {@code SignIn.signIn(activity)} starts and resets the stand-in server, initializes the SDK
 * from the activity (ServerMode.SANDBOX, app key "test-app"; the game's activity through its engine), registers a new user on the server and logs
 * it in through the SDK's own login (SessionHandler), so Credentials and getSession() hold its tokens; returns its id.
 */
public final class SignIn {
	public static final String PASSWORD = "secret-1";
	private static int count;

	private SignIn() {
	}

	/** Signs in a new user named "player&lt;n&gt;" (email player&lt;n&gt;@example.com, password PASSWORD). */
	public static String signIn(Activity activity) throws Exception {
		count++;
		return signIn(activity, "player" + count, PASSWORD);
	}

	public static String signIn(Activity activity, String gamertag, String password) throws Exception {
		startSdk(activity);
		PlatformServer.registerUser(gamertag, gamertag + "@example.com", password);
		final Object[] result = new Object[2];
		RalnevanImpl.__private.newSessionHandler().loginWithUsernameAndPassword(gamertag, password,
				(CancelableAPIStatus status, Error error, SessionData data, Credentials cred, CookieStore cookies) -> {
					result[0] = status;
					result[1] = error;
				});
		waitFor(() -> result[0] != null);
		if (result[0] != CancelableAPIStatus.success) {
			throw new AssertionError("sign-in failed: " + result[1]);
		}
		return RalnevanImpl.__private.getSession().getUser().getId();
	}

	/** Starts and resets the server and initializes the SDK from the activity, with nobody signed in. */
	public static void startSdk(Activity activity) throws Exception {
		PlatformServer.start();
		PlatformServer.reset();
		// No stored session from an earlier test, so initialize doesn't log in with it.
		Credentials.getInstance(activity).clearTokens();
		resetSdk();
		if (activity instanceof GameJSActivity) {
			// The game's engine initializes the SDK from the game's config, on its thread, after the game's resume.
			GameJSActivityTest.onEngineThread(() -> NgJNI.InitializeRalnevan("{\"appId\":\"test-app\",\"appVersion\":\"1.0\","
					+ "\"platformEnv\":\"sandbox\",\"socialConsumerCredentials\":{\"key\":\"test-consumer-key\",\"secret\":\"test-consumer-secret\"}}"));
		} else {
			Ralnevan.initialize(activity, ServerMode.SANDBOX, "test-app", "1.0", "test-consumer-key", "test-consumer-secret");
		}
		// The SDK's own logout ends an earlier test's session and analytics user.
		RalnevanImpl.__private.newSessionHandler().logout();
		ShadowLooper.idleMainLooper();
	}

	/** Leaves the SDK uninitialized, as in a new process (an earlier test's initialize is forgotten). */
	public static void resetSdk() throws Exception {
		java.lang.reflect.Field appConfig = RalnevanImpl.class.getDeclaredField("appConfig");
		appConfig.setAccessible(true);
		appConfig.set(RalnevanImpl.getInstance(), null);
	}

	/** Logs the SDK in as this user (registered if new) without a server reset; returns its id. */
	public static String logIn(String gamertag) throws Exception {
		if (PlatformServer.findUserId(gamertag) == null) {
			PlatformServer.registerUser(gamertag, gamertag + "@example.com", PASSWORD);
		}
		final Object[] status = new Object[1];
		RalnevanImpl.__private.newSessionHandler().loginWithUsernameAndPassword(gamertag, PASSWORD,
				(s, error, data, credentials, cookies) -> status[0] = s);
		waitFor(() -> status[0] != null);
		if (status[0] != CancelableAPIStatus.success) {
			throw new AssertionError("login failed for " + gamertag);
		}
		return PlatformServer.findUserId(gamertag);
	}

	/** Runs the main looper until the condition holds (the SDK's answers arrive on it); fails after 10 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the SDK");
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(5);
		}
		ShadowLooper.idleMainLooper();
	}
}
