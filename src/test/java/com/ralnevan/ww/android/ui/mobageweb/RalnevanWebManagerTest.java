package com.ralnevan.ww.android.ui.mobageweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.global.android.MBJSAPITunnel;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanTunnelClient;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.ww.android.network.util.Credentials;
import com.selvolix.gamejs.ShadowNgJNI;
import com.selvolix.gamejs.activity.GameJSActivity;
import com.selvolix.gamejs.activity.GameJSActivityTest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import testsupport.GameTunnel;
import testsupport.PlatformTestRunner;
import testsupport.SignIn;

@RunWith(PlatformTestRunner.class)
public class RalnevanWebManagerTest {

	/** What the tunnel sends back to the game's script. */
	static class Replies implements RalnevanTunnelClient {
		final List<JSONObject> replies = new ArrayList<JSONObject>();

		public void receiveMessage(String message) {
			try {
				replies.add(new JSONObject(message));
			} catch (Exception e) {
				throw new AssertionError(message, e);
			}
		}

		public void onConsoleMessage(String message, boolean error) {
		}

		public boolean needsUnwrappingHelp() {
			return false;
		}
	}

	/** Opens a web dialog from the game through the tunnel; returns its web view. */
	static WebView openFromGame(Activity activity, RalnevanTunnelClient client, String iface, String method, String params) {
		MBJSAPITunnel.forTunnelClient(client, activity, "[{\"interface\":\"" + iface + "\",\"method\":\"" + method
				+ "\",\"parameterValues\":" + JSONObject.quote(params) + "}]");
		ShadowLooper.idleMainLooper();
		assertTrue(RalnevanWebManager.isRalnevanUIVisible());
		RalnevanWebDialog dialog = webDialog();
		assertTrue(dialog.isShowing());
		WebView webView = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		// The page loads: its progress reaches 100 and the spinner goes.
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
		return webView;
	}

	static RalnevanWebDialog webDialog() {
		RalnevanWebDialog found = null;
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof RalnevanWebDialog) {
				found = (RalnevanWebDialog) d;
			}
		}
		return found;
	}

	/** The page's ngcore:// call; returns the script the page gets back. */
	static String page(WebView webView, String url) {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(webView, url));
		ShadowLooper.idleMainLooper();
		return shadowOf(webView).getLastLoadedUrl();
	}

	/** The game's sign-in dialog, opened by the game's script once it has initialized the SDK. */
	static WebView signInPageInTheGame(GameJSActivity game) throws Exception {
		SignIn.startSdk(game);
		new GameTunnel(game).send("SocialService", "executeLogin", "[\"cb1\"]");
		SignIn.waitFor(() -> webDialog() != null && webDialog().isShowing());
		return (WebView) ((ViewGroup) webDialog().findViewById(android.R.id.content)).getChildAt(0);
	}

	/** A device app that handles the intent. */
	static void install(Activity activity, Intent intent) {
		ResolveInfo handler = new ResolveInfo();
		handler.activityInfo = new ActivityInfo();
		handler.activityInfo.packageName = "com.example.pictures";
		handler.activityInfo.name = "com.example.pictures.Main";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, handler);
	}

	@Test
	@Config(shadows = ShadowNgJNI.class)
	public void facebookOfferWithoutTheFacebookAppGetsNotInstalled() throws Exception {
		GameJSActivityTest.cacheGLCapabilities();
		GameJSActivity game = Robolectric.buildActivity(GameJSActivity.class).setup().get();
		WebView webView = signInPageInTheGame(game);

		assertEquals("javascript:respondToWeb(\"3\", \"404\", {\"error\":\"Facebook App is not installed\"});",
				page(webView, "ngcore://getFacebookUser/3"));
		page(webView, "ngcore://closeWebView/0?status=dismiss");
	}

	@Test
	@Config(shadows = ShadowNgJNI.class)
	public void pictureCallsWithoutAPictureAnswerTheirErrors() throws Exception {
		GameJSActivityTest.cacheGLCapabilities();
		GameJSActivity game = Robolectric.buildActivity(GameJSActivity.class).setup().get();
		WebView webView = signInPageInTheGame(game);
		install(game, new Intent(Intent.ACTION_PICK).setType("image/*"));
		install(game, new Intent(MediaStore.ACTION_IMAGE_CAPTURE));

		// The gallery hands back a Uri that holds no image.
		page(webView, "ngcore://openImagePicker/4");
		Intent gallery = shadowOf(game).getNextStartedActivityForResult().intent;
		shadowOf(game).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/404")));
		ShadowLooper.idleMainLooper();
		assertEquals("javascript:respondToWeb(\"4\", \"500\", {\"error\":\"Unable to load picked image\"});", shadowOf(webView).getLastLoadedUrl());

		// The camera answers OK without taking a picture: its file stays empty, which (as on a
		// device) decodes to no bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		page(webView, "ngcore://takePicture/5");
		Intent camera = shadowOf(game).getNextStartedActivityForResult().intent;
		shadowOf(game).receiveResult(camera, Activity.RESULT_OK, new Intent());
		ShadowLooper.idleMainLooper();
		assertEquals("javascript:respondToWeb(\"5\", \"500\", {\"error\":\"No or bad image data returned\"});", shadowOf(webView).getLastLoadedUrl());
		page(webView, "ngcore://closeWebView/0?status=dismiss");
	}

	@Test
	@Config(shadows = ShadowNgJNI.class)
	public void signInPageValuesArriveAsThePageEncodedThem() throws Exception {
		GameJSActivityTest.cacheGLCapabilities();
		GameJSActivity game = Robolectric.buildActivity(GameJSActivity.class).setup().get();
		WebView webView = signInPageInTheGame(game);

		// Each value is one encoded URI component: a nickname with "&", a secret with "+" and "=".
		page(webView, "ngcore://saveAuthCredential/6?userNickname=Tom%20%26%20Jerry&oauthSecret=a%2Bb%3D");
		page(webView, "ngcore://closeWebView/0?status=dismiss");
		assertEquals("Tom & Jerry", Credentials.getInstance(game).getUserNickname());
		assertEquals("a+b=", Credentials.getInstance(game).getOAuthTokenSecret());
	}

	@Test
	public void userUpgradeDialogAnswersThePageAndEndsWithItsStatus() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Ralnevan.initialize(activity, ServerMode.SANDBOX, "web-key", "1.0", "ck", "cs");
		ShadowLooper.idleMainLooper();
		Replies game = new Replies();

		WebView webView = openFromGame(activity, game, "Auth", "executeUserUpgrade", "[\"cb1\"]");

		// The dialog's URL: web host of the server mode, action, app key, SDK, OS, device, locale.
		assertEquals("https://" + ServerMode.SANDBOX.getWebviewUrl(activity) + "/userUpgrade/web-key/"
				+ Ralnevan.getInstance().getSDKVersion() + "/" + Build.VERSION.RELEASE + "/" + Build.MODEL
				+ "?locale=" + Locale.getDefault(), shadowOf(webView).getLastLoadedUrl());

		String caps = page(webView, "ngcore://getCapabilities/7");
		assertTrue(caps, caps.startsWith("javascript:respondToWeb(\"7\", \"200\", {"));
		JSONObject capabilities = new JSONObject(caps.substring(caps.indexOf('{'), caps.lastIndexOf('}') + 1));
		assertEquals("web-key", capabilities.getString("appKey"));
		assertEquals("ck", capabilities.getString("consumerKey"));

		// Billing answers unpaid: the purchase flow ends cancelled.
		String purchase = page(webView, "ngcore://purchaseCoin/8?sku=coins_100&price=0.99&value=100&currency=USD");
		assertTrue(purchase, purchase.startsWith("javascript:respondToWeb(\"8\", \"404\""));

		// Back asks the page, and the page closes with "dismiss": the game's upgrade is cancelled.
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
		webDialog().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("javascript:onBackKeyDown()", shadowOf(webView).getLastLoadedUrl());
		page(webView, "ngcore://closeWebView/0?status=dismiss");

		assertFalse(webDialog().isShowing());
		assertFalse(RalnevanWebManager.isRalnevanUIVisible());
		JSONObject reply = game.replies.get(0);
		assertEquals("cb1", reply.getString("callback"));
		JSONArray values = reply.getJSONArray("parameterValues");
		assertEquals(CancelableAPIStatus.cancel.ordinal(), values.getInt(0));
	}
}
