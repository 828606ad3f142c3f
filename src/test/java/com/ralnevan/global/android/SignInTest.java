package com.ralnevan.global.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralnevan.global.android.notification.AuthNotifications;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.network.util.Credentials;
import com.selvolix.gamejs.ShadowNgJNI;
import com.selvolix.gamejs.activity.GameJSActivity;
import com.selvolix.gamejs.activity.GameJSActivityTest;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import platformserver.PlatformServer;
import testsupport.GameTunnel;
import testsupport.PlatformTestRunner;
import testsupport.SignIn;

/** Sign-in from the game through the tunnel: the SDK's web dialog, whose page part the test plays. */
@RunWith(PlatformTestRunner.class)
public class SignInTest {

	/** The platform's page in the open web dialog: no script runs here, so this does what it does. */
	static class Page {
		final WebView view;
		private int nextId = 1;

		Page() throws Exception {
			Object dialog = webDialog();
			java.lang.reflect.Field field = dialog.getClass().getDeclaredField("ralnevanWebView");
			field.setAccessible(true);
			view = (WebView) field.get(dialog);
		}

		/** The SDK's web dialog on the screen, or null. */
		static android.app.Dialog webDialog() {
			for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
				if (d.getClass().getSimpleName().equals("RalnevanWebDialog") && d.isShowing()) {
					return d;
				}
			}
			return null;
		}

		/** A query parameter of the URL the dialog opened. */
		String param(String name) {
			return Uri.parse(shadowOf(view).getLastLoadedUrl()).getQueryParameter(name);
		}

		/** Goes to ngcore://method/id?query and returns the JSON of the SDK's respondToWeb answer. */
		JSONObject ngcore(String method, String query) throws Exception {
			String id = String.valueOf(nextId++);
			shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "ngcore://" + method + "/" + id + "?" + query);
			String js = shadowOf(view).getLastLoadedUrl();
			String prefix = "javascript:respondToWeb(\"" + id + "\", \"200\", ";
			assertTrue(js, js.startsWith(prefix));
			return new JSONObject(js.substring(prefix.length(), js.length() - 2));
		}

		/** The page's own request to the platform's app host (its script's XHR). */
		static JSONObject post(String path, String type, String body) throws Exception {
			HttpURLConnection c = (HttpURLConnection) new URL("https://" + RalnevanImpl.getInstance().getAppConfig().getBootServer()
					+ "/1/" + Ralnevan.getInstance().getAppKey() + "/" + path).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = c.getInputStream()) {
				return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}

		/** Hands a login answer to the SDK as the page does, and closes the dialog. */
		void loggedIn(JSONObject login, String guestNickname, String guestPassword) throws Exception {
			ngcore("saveAuthCredential", "userId=" + login.getString("user_id") + "&userNickname=" + login.getJSONObject("profile").getString("nickname")
					+ "&authToken=" + login.getString("auth_token") + "&oauthToken=" + login.getString("oauth_token") + "&oauthSecret="
					+ login.getString("oauth_secret") + "&oauth2Token=" + login.getString("oauth2_token") + "&guestNickname=" + guestNickname
					+ "&guestPassword=" + guestPassword + "&cookie=");
			ngcore("sendNotification", "type=UserLogin");
			close("status=success");
		}

		void close(String query) {
			shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "ngcore://closeWebView/0?" + query);
		}
	}

	private final List<String> logins = new ArrayList<String>();

	private GameTunnel tunnel(Activity activity, String method, String parameterValues) throws Exception {
		GameTunnel client = new GameTunnel(activity);
		client.send("SocialService", method, parameterValues);
		SignIn.waitFor(() -> Page.webDialog() != null);
		return client;
	}

	/** Waits for the login with the web dialog's session: it renews the tokens and brings the server's user (its grade). */
	private static void serversUserArrives() throws Exception {
		SignIn.waitFor(() -> RalnevanImpl.__private.getSession().getUser().getGrade() > 0);
	}

	private Activity start() throws Exception {
		return start(Robolectric.buildActivity(Activity.class).setup().get());
	}

	private Activity start(final Activity activity) throws Exception {
		SignIn.startSdk(activity);
		AuthNotifications.UserLogin.addObserver(new NotificationCenter.INotificationCenterCallback() {
			@Override
			public void onNotificationReceived(Notification note) {
				logins.add(Credentials.getInstance(activity).getUserId());
			}
		});
		return activity;
	}

	@Test
	public void executeLoginOnANewDeviceRegistersAGuest() throws Exception {
		Activity activity = start();
		GameTunnel client = tunnel(activity, "executeLogin", "[\"cb1\"]");

		Page page = new Page();
		JSONObject caps = page.ngcore("getCapabilities", "");
		assertEquals("", caps.getString("authToken"));
		assertTrue(caps.isNull("guestNickname") || caps.getString("guestNickname").isEmpty());
		JSONObject user = new JSONObject().put("password", "guest-pw").put("password_confirmation", "guest-pw").put("lite", true);
		JSONObject login = Page.post("users?id=" + caps.getJSONObject("deviceIds").getString("MVID"), "application/json",
				new JSONObject().put("user", user).toString());
		page.loggedIn(login, login.getJSONObject("profile").getString("gamertag"), "guest-pw");

		assertEquals("[0,null]", client.await("cb1").toString());
		String id = login.getString("user_id");
		assertEquals(List.of(id), logins);
		Credentials credentials = Credentials.getInstance(activity);
		serversUserArrives();
		assertEquals(id, PlatformServer.userIdForToken(credentials.getOAuthToken()));
		assertEquals(id, PlatformServer.userIdForAuthToken(credentials.getAuthToken()));
		assertEquals(id, RalnevanImpl.__private.getSession().getUser().getId());
		assertEquals(id, PlatformServer.findUserId(com.ralnevan.us.android.data.MBUUser.loadGuestUserNickname(activity)));
	}

	@Test
	public void executeLoginWithParamsLogsInTheUserOrEndsInError() throws Exception {
		Activity activity = start();
		String id = PlatformServer.registerUser("ann", "ann@example.com", "ann-pw");

		for (String password : new String[] { "wrong", "ann-pw" }) {
			GameTunnel client = tunnel(activity, "executeLoginWithParams", "[[\"gamertag\",\"password\"],[\"ann\",\"" + password + "\"],\"cb\"]");
			Page page = new Page();
			JSONObject login = Page.post("session", "application/x-www-form-urlencoded",
					"gamertag=" + page.param("gamertag") + "&password=" + page.param("password"));
			if (login.getBoolean("success")) {
				page.loggedIn(login, "", "");
			} else {
				page.close("status=error&error=" + login.getInt("error"));
			}
			JSONArray reply = client.await("cb");
			if (password.equals("wrong")) {
				assertEquals(100, login.getInt("error"));
				assertEquals(1, reply.getInt(0));
				assertNull(RalnevanImpl.__private.getSession().getUser());
			} else {
				assertEquals(0, reply.getInt(0));
			}
		}
		assertEquals(List.of(id), logins);
		serversUserArrives();
		assertEquals(id, PlatformServer.userIdForToken(Credentials.getInstance(activity).getOAuth2Token()));
		assertEquals(id, RalnevanImpl.__private.getSession().getUser().getId());
	}

	@Test
	@Config(shadows = ShadowNgJNI.class)
	public void aWebDialogSignInGetsTheServersUserAndShowsTheLoginsMessages() throws Exception {
		SignIn.resetSdk();
		GameJSActivityTest.cacheGLCapabilities();
		Activity game = start(Robolectric.buildActivity(GameJSActivity.class).setup().get());
		PlatformServer.registerUser("bea", "bea@example.com", "bea-pw");
		PlatformServer.postSystemMessage("Welcome", "first", "", true, false, 1);
		PlatformServer.postSystemMessage("News", "second", "", true, false, 1);
		GameTunnel client = tunnel(game, "executeLoginWithParams", "[[\"gamertag\",\"password\"],[\"bea\",\"bea-pw\"],\"cb\"]");
		Page page = new Page();
		page.loggedIn(Page.post("session", "application/x-www-form-urlencoded", "gamertag=bea&password=bea-pw"), "", "");
		client.await("cb");
		// The game's first call after its sign-in goes through while the session is being filled.
		assertEquals(PlatformServer.findUserId("bea"), client.call("People", "getCurrentUser", "").getJSONObject(2).getString("user_id"));

		for (String text : new String[] { "first", "second" }) {
			SignIn.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
					&& !(ShadowAlertDialog.getLatestDialog() instanceof android.app.ProgressDialog));
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertEquals(text, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		// The session holds the server's user, which the profile screens read.
		MBUUser user = (MBUUser) RalnevanImpl.__private.getSession().getUser();
		assertEquals(2, user.getGrade());
		assertEquals("bea@example.com", user.getEmail());
		assertEquals(List.of(PlatformServer.findUserId("bea")), logins);
	}

	@Test
	public void executeLogoutClearsTheTokens() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SignIn.signIn(activity);
		GameTunnel client = tunnel(activity, "executeLogout", "[\"cb3\"]");

		Page page = new Page();
		page.ngcore("sendNotification", "type=UserLogout");
		page.close("status=success");

		assertEquals("[0,null]", client.await("cb3").toString());
		Credentials credentials = Credentials.getInstance(activity);
		assertEquals("", credentials.getAuthToken() + credentials.getOAuthToken() + credentials.getOAuth2Token() + credentials.getUserId());
		assertNull(RalnevanImpl.__private.getSession().getUser());
	}

	@Test
	public void authorizeTokenGivesTheVerifierTheServerMade() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SignIn.signIn(activity);
		String token = Credentials.getInstance(activity).getOAuthToken();
		GameTunnel client = new GameTunnel(activity);

		client.send("Auth", "authorizeToken", "[\"" + token + "\",\"cb1\"]");
		client.send("Auth", "authorizeToken", "[\"not-issued\",\"cb2\"]");

		assertEquals(0, client.await("cb1").getInt(0));
		assertEquals(PlatformServer.verifierFor(token), client.await("cb1").getString(2));
		assertEquals(401, client.await("cb2").getJSONObject(1).getInt("code"));
	}
}
