package com.ralnevan.global.android.ui.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.global.android.activity.RalnevanMainActivity;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.ErrorMap;
import com.selvolix.gamejs.ShadowNgJNI;
import com.selvolix.gamejs.activity.GameJSActivity;
import com.selvolix.gamejs.activity.GameJSActivityTest;

import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import platformserver.PlatformServer;
import platformserver.Web;
import testsupport.PlatformTestRunner;

@RunWith(PlatformTestRunner.class)
public class RalnevanWebViewActivityTest {
	private static final String BASE = "https://" + ServerMode.SANDBOX.getWebviewUrl(null) + "/android/4/en/";

	/** What the experience's caller got: status, error code, description. */
	final Object[] result = new Object[3];

	/** Starts the server and the SDK with no cached sitemap; returns the game's screen. */
	static <T extends Activity> T start(Class<T> screen) {
		PlatformServer.start();
		PlatformServer.reset();
		T game = Robolectric.buildActivity(screen).setup().get();
		Ralnevan.initialize(game, ServerMode.SANDBOX, "web-key", "1.0", "ck", "cs");
		ShadowLooper.idleMainLooper();
		RalnevanWebViewSitemap.deleteSitemapFromCache();
		JSUIWindow.setArch(null);
		return game;
	}

	/** Opens the player inviter's experience as the inviter does (ww social Service). */
	void invoke(Activity host, String responseId) {
		RalnevanWebViewActivity.setupBroadcastListenerWithCallback(responseId, (status, code, desc) -> {
			result[0] = status;
			result[1] = code;
			result[2] = desc;
		});
		RalnevanWebViewActivity.invokeRalnevanWebView(host, new RalnevanWebViewConfig()
				.setStartExperience("PlayerInviter", "Facebook")
				.setPresentationMode(RalnevanWebViewExperience.PresentationMode.Drawer)
				.setDismissOnTouchOutside(true), responseId, null);
	}

	static void waitFor(long ms, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	/** Waits until the tab's page is loading in the web view; returns the web view. */
	static WebView loadingPage() throws InterruptedException {
		waitFor(20000, () -> JSUIWindow.getTunnelClient() != null
				&& shadowOf(JSUIWindow.getTunnelClient().currentWebView()).getLastLoadedUrl() != null);
		return JSUIWindow.getTunnelClient().currentWebView();
	}

	/** The page's message to the SDK, the way the page sends it. */
	static void bridge(WebView page, String method) throws Exception {
		bridge(page, method, "[]");
	}

	/** The same, with the call's arguments (a JSON array). */
	static void bridge(WebView page, String method, String params) throws Exception {
		String msg = "[{\"interface\":\"JSUIWindow\",\"method\":\"" + method + "\",\"parameterValues\":" + JSONObject.quote(params) + "}]";
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mbg-bridge:" + URLEncoder.encode("U8|" + msg, "UTF-8"));
		ShadowLooper.idleMainLooper();
	}

	/** In the program's own host, the game's activity: the experience opens inside it. */
	@Test
	@Config(shadows = ShadowNgJNI.class)
	public void experienceLoadsInTheGameScreenPingsBackAndDismisses() throws Exception {
		GameJSActivityTest.cacheGLCapabilities();
		GameJSActivity game = start(GameJSActivity.class);
		invoke(game, "inviter-1");

		WebView page = loadingPage();
		assertEquals(BASE + "invite.html?via=facebook", shadowOf(page).getLastLoadedUrl());
		assertTrue(PlatformServer.calls().toString(), PlatformServer.calls().contains("GET android/4/en/sitemap.json"));
		assertTrue(PlatformServer.calls().contains("GET android/4/en/invite.html"));
		assertTrue(game.getFileStreamPath("RalnevanWebViewSitemapData").exists());

		// The page loads and pings back through the tunnel.
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
		bridge(page, "documentLoaded");
		assertTrue(JSUIWindow.getTunnelClient().currentDocumentLoader().documentLoaded());
		assertEquals("Facebook", JSUIWindow.getTunnelClient().currentTab().name());

		bridge(page, "dismissWindow");
		waitFor(5000, () -> result[0] != null);
		assertEquals(DismissableAPIStatus.dismiss, result[0]);
	}

	/** Opens the experience and plays its page up to the documentLoaded ping. */
	WebView loadedPage(Activity host, String responseId) throws Exception {
		invoke(host, responseId);
		WebView page = loadingPage();
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
		bridge(page, "documentLoaded");
		return page;
	}

	/** The page opens a tab of another experience: the profile's own tab, first in its tab order. */
	@Test
	public void pageOpensTheDefaultTabOfAnotherExperience() throws Exception {
		RalnevanMainActivity game = start(RalnevanMainActivity.class);
		WebView page = loadedPage(game, "inviter-5");

		bridge(page, "presentTabWithOptions", "[\"CurrentUserProfile\",{}]");
		waitFor(20000, () -> result[0] != null || (BASE + "profile.html").equals(shadowOf(page).getLastLoadedUrl()));
		assertEquals(null, result[0]);
	}

	/** A status the SDK doesn't know ends the experience as a plain dismiss. */
	@Test
	public void pageDismissesWithAStatusThatIsNotANumber() throws Exception {
		RalnevanMainActivity game = start(RalnevanMainActivity.class);
		WebView page = loadedPage(game, "inviter-6");

		bridge(page, "dismissAndReturnArrayToNative", "[[\"done\"]]");
		waitFor(5000, () -> result[0] != null);
		assertEquals(DismissableAPIStatus.dismiss, result[0]);
	}

	/** A bridge call with nothing after the colon is dropped, and the page may send the next. */
	@Test
	public void pageSendsAnEmptyBridgeCall() throws Exception {
		RalnevanMainActivity game = start(RalnevanMainActivity.class);
		invoke(game, "inviter-7");
		WebView page = loadingPage();
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mbg-bridge:"));
		assertEquals("javascript:Router.unblockLocationChange();", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void noNetworkShowsTheMessage() throws Exception {
		Activity game = start(Activity.class);
		ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		try {
			invoke(game, "inviter-2");
			// No emitter on this screen: the experience gets its own activity.
			Intent started = shadowOf(game).getNextStartedActivity();
			assertEquals(RalnevanWebViewActivity.class.getName(), started.getComponent().getClassName());
			// It finishes in onCreate, so (as on a device) it goes no further.
			Robolectric.buildActivity(RalnevanWebViewActivity.class, started).create();
			waitFor(5000, () -> result[0] != null);
		} finally {
			shadowOf(cm).setActiveNetworkInfo(network);
		}
		assertEquals("No network connection. Please try again later.", ShadowToast.getTextOfLatestToast());
		assertEquals(DismissableAPIStatus.error, result[0]);
		assertEquals(ErrorMap.NETWORK_UNAVAILABLE.getCode(), result[1]);
	}

	@Test
	public void sitemapDownloadFails() throws Exception {
		RalnevanMainActivity game = start(RalnevanMainActivity.class);
		Web.remove("android/4/en/sitemap.json");
		invoke(game, "inviter-3");
		waitFor(20000, () -> result[0] != null);
		assertEquals(DismissableAPIStatus.error, result[0]);
		assertEquals(404, result[1]);
	}

	@Test
	public void pageThatNeverPingsBackTimesOut() throws Exception {
		RalnevanMainActivity game = start(RalnevanMainActivity.class);
		invoke(game, "inviter-4");
		WebView page = loadingPage();
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
		// The loader waits 60 s for JSUIWindow.documentLoaded().
		waitFor(75000, () -> result[0] != null);
		assertEquals(DismissableAPIStatus.error, result[0]);
		assertEquals(ErrorMap.NO_PINGBACK_FROM_DOCUMENT.getCode(), result[1]);
	}
}
