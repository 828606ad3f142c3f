package com.ralnevan.global.android.social.common;

import static com.ralnevan.global.android.social.common.SocialTunnel.await;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.ralnevan.global.android.lang.Error;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import platformserver.PlatformServer;
import platformserver.Social;
import testsupport.GameTunnel;
import testsupport.PlatformTestRunner;
import testsupport.SignIn;

@RunWith(PlatformTestRunner.class)
public class BlacklistProfanityTest {

	@Test
	public void blacklistOfTheCurrentUser() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final String me = SignIn.signIn(activity);
		final String pest = PlatformServer.registerUser("pest", "pest@example.com", "pw");
		final String nice = PlatformServer.registerUser("nice", "nice@example.com", "pw");
		Social.block(me, pest);

		assertEquals(Arrays.asList(pest), await(r -> Blacklist.checkBlacklist(me, null, 10, 1, (s, e, ids, start, total) -> {
			r[1] = ids;
			r[0] = s;
		}))[1]);
		assertEquals(true, await(r -> Blacklist.__private.isBlockedUser(me, pest, (s, e, blocked) -> {
			r[1] = blocked;
			r[0] = s;
		}))[1]);
		assertEquals(false, await(r -> Blacklist.__private.isBlockedUser(me, nice, (s, e, blocked) -> {
			r[1] = blocked;
			r[0] = s;
		}))[1]);
	}

	@Test
	public void blacklistNeedsASignedInUser() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SignIn.startSdk(activity);
		Object[] r = await(x -> Blacklist.checkBlacklist("1001", null, 10, 1, (s, e, ids, start, total) -> {
			x[1] = e;
			x[0] = s;
		}));
		assertEquals(20001, ((Error) r[1]).getCode());
	}

	@Test
	public void profanityThroughTheTunnelAndFromJava() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SignIn.signIn(activity);
		Social.addNgWord("darn");
		GameTunnel game = new GameTunnel(activity);

		JSONArray clean = game.call("Profanity", "checkProfanity", "\"have a nice day\"");
		assertEquals(0, clean.getInt(0));
		assertEquals(true, clean.getBoolean(2));
		assertEquals(false, game.call("Profanity", "checkProfanity", "\"what a DARN shame\"").getBoolean(2));
		assertEquals(true, await(r -> Profanity.checkProfanity("a fine day", (s, e, valid) -> {
			r[1] = valid;
			r[0] = s;
		}))[1]);
		assertEquals(false, await(r -> Profanity.checkProfanity("darned", (s, e, valid) -> {
			r[1] = valid;
			r[0] = s;
		}))[1]);

		// An empty text is refused before any request.
		JSONArray empty = game.call("Profanity", "checkProfanity", "\"\"");
		assertEquals(20003, empty.getJSONObject(1).getInt("code"));
	}
}
