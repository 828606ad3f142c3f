package com.ralnevan.ww.android.social.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.ww.android.ui.mobageweb.RalnevanWebDialog;
import com.ralnevan.ww.android.ui.mobageweb.RalnevanWebManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import testsupport.GameTunnel;
import testsupport.PlatformTestRunner;

@RunWith(PlatformTestRunner.class)
public class CommunityButtonTest {

	static void fromGame(Activity activity, String method, String params) {
		new GameTunnel(activity).send("SocialService", method, params);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void buttonShowsOnTheGameScreenOpensTheCommunityAndHides() throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		Ralnevan.initialize(game, ServerMode.SANDBOX, "button-key", "1.0", "ck", "cs");
		ShadowLooper.idleMainLooper();

		fromGame(game, "showCommunityButton", "[" + Service.Gravity.BOTTOM_RIGHT.ordinal() + ",\"blue\"]");

		ViewGroup content = (ViewGroup) game.findViewById(android.R.id.content);
		ViewGroup frame = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
		CommunityButton button = (CommunityButton) frame.getChildAt(0);
		assertEquals(View.VISIBLE, button.getVisibility());
		int[] rules = ((RelativeLayout.LayoutParams) button.getLayoutParams()).getRules();
		assertTrue(rules[RelativeLayout.ALIGN_PARENT_RIGHT] != 0 && rules[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0);
		View image = button.getChildAt(0);
		// The blue theme's art, normal and pressed.
		assertEquals(2, ((StateListDrawable) image.getBackground()).getStateCount());

		// A tap opens the community web UI.
		assertTrue(image.performClick());
		ShadowLooper.idleMainLooper();
		assertTrue(RalnevanWebManager.isRalnevanUIVisible());
		Dialog dialog = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof RalnevanWebDialog).reduce((a, b) -> b).get();
		WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("/community/button-key/"));
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ngcore://closeWebView/0?status=success");
		assertFalse(RalnevanWebManager.isRalnevanUIVisible());

		fromGame(game, "hideCommunityButton", "[]");
		assertEquals(View.INVISIBLE, button.getVisibility());
	}
}
