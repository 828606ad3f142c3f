package com.ralnevan.global.android.social.common;

import static com.ralnevan.global.android.social.common.SocialTunnel.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import platformserver.Social;
import testsupport.PlatformTestRunner;
import testsupport.SignIn;

@RunWith(PlatformTestRunner.class)
public class GamesTest {

	@Test
	public void currentGameOpensInTheMarket() throws Exception {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SignIn.signIn(activity);
		Social.addGame("test-app", "Test Game", "com.example.testgame");

		final Game game = (Game) await(r -> Games.getCurrentGame((s, e, g) -> {
			r[1] = g;
			r[0] = s;
		}))[1];
		assertEquals("Test Game", game.getTitle());
		assertEquals(false, game.getInstalled());

		assertEquals(SimpleAPIStatus.success, await(r -> Games.openGameInMarket(activity, game, (s, e) -> r[0] = s))[0]);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.example.testgame", market.getDataString());
	}

	@Test
	public void unknownGameAndNoMarketAreErrors() throws Exception {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SignIn.signIn(activity);
		assertEquals(404, ((Error) await(r -> Games.getGame("no-such-app", (s, e, g) -> {
			r[1] = e;
			r[0] = s;
		}))[1]).getCode());

		shadowOf(activity.getApplication()).checkActivities(true);
		final Game game = new Game();
		game.setPackageName("com.example.testgame");
		Object[] r = await(x -> Games.openGameInMarket(activity, game, (s, e) -> {
			x[1] = e;
			x[0] = s;
		}));
		assertEquals(SimpleAPIStatus.error, r[0]);
		assertEquals(80002, ((Error) r[1]).getCode());
	}
}
