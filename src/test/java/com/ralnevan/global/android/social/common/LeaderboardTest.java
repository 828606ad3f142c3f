package com.ralnevan.global.android.social.common;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import platformserver.Social;
import testsupport.GameTunnel;
import testsupport.PlatformTestRunner;
import testsupport.SignIn;

@RunWith(PlatformTestRunner.class)
public class LeaderboardTest {

	@Test
	public void boardsAndScoresThroughTheTunnel() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String me = SignIn.signIn(activity, "tunnelplayer", SignIn.PASSWORD);
		Social.addLeaderboard("test-app", "high", "High score", false, false);
		Social.addLeaderboard("test-app", "time", "Best time", true, true);
		String rival = SignIn.logIn("rival");
		GameTunnel game = new GameTunnel(activity);
		assertEquals(0, game.call("GameLeaderboard", "updateCurrentUserScoreForLeaderboard", "{\"uid\":\"high\"},500").getInt(0));
		SignIn.logIn("tunnelplayer");

		assertEquals(2, game.call("GameLeaderboard", "getAllLeaderboards", "").getJSONArray(2).length());
		assertEquals("Best time", game.call("GameLeaderboard", "getLeaderboardsForIds", "[\"high\",\"time\"]").getJSONArray(2).getJSONObject(1).getString("title"));
		assertEquals("High score", game.call("GameLeaderboard", "getLeaderboardForId", "\"high\"").getJSONObject(2).getString("title"));

		JSONArray mine = game.call("GameLeaderboard", "updateCurrentUserScoreForLeaderboard", "{\"uid\":\"high\"},300");
		assertEquals(300, mine.getJSONObject(2).getDouble("value"), 0);
		assertEquals(2, mine.getJSONObject(2).getInt("rank"));
		assertEquals(300, game.call("GameLeaderboard", "getScoreForLeaderboard", "{\"uid\":\"high\"},{\"uid\":\"" + me + "\"}").getJSONObject(2).getDouble("value"), 0);
		JSONArray top = game.call("GameLeaderboard", "getScoresForLeaderboard", "{\"uid\":\"high\"},10,1").getJSONArray(2);
		assertEquals(rival, top.getJSONObject(0).getString("userId"));
		assertEquals(me, top.getJSONObject(1).getString("userId"));

		assertEquals(0, game.call("GameLeaderboard", "deleteCurrentUserScoreForLeaderboard", "{\"uid\":\"high\"}").getInt(0));
		JSONArray gone = game.call("GameLeaderboard", "getScoreForLeaderboard", "{\"uid\":\"high\"},{\"uid\":\"" + me + "\"}");
		assertEquals(1, gone.getInt(0));
		assertEquals(404, gone.getJSONObject(1).getInt("code"));
	}

	@Test
	public void noLeaderboardIdsIsABadArgument() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SignIn.signIn(activity);
		JSONArray reply = new GameTunnel(activity).call("GameLeaderboard", "getLeaderboardsForIds", "[]");
		assertEquals(1, reply.getInt(0));
		assertEquals(20003, reply.getJSONObject(1).getInt("code"));
	}
}
