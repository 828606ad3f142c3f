package com.ralnevan.global.android.social.common;

import static com.ralnevan.global.android.social.common.SocialTunnel.await;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.ralnevan.common.android.CommonLeaderboard;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

	private static List<String> userIds(Object scores) {
		List<String> ids = new ArrayList<String>();
		for (Score s : (List<Score>) scores) {
			ids.add(s.getUserId());
		}
		return ids;
	}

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
	public void boardsAndScoresFromJava() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String me = SignIn.signIn(activity, "javaplayer", SignIn.PASSWORD);
		Social.addLeaderboard("test-app", "high", "High score", false, false);
		Social.addLeaderboard("test-app", "time", "Best time", true, true);
		assertEquals(2, ((List<?>) await(r -> Leaderboard.getAllLeaderboards((s, e, l) -> { r[1] = l; r[0] = s; }))[1]).size());
		assertEquals(2, ((List<?>) await(r -> Leaderboard.getLeaderboards(Arrays.asList("high", "time"), (s, e, l) -> { r[1] = l; r[0] = s; }))[1]).size());
		final GameLeaderboard time = (GameLeaderboard) await(r -> Leaderboard.getLeaderboard("time", (s, e, l) -> { r[1] = l; r[0] = s; }))[1];
		assertEquals("Best time", time.getTitle());

		// A reverse board: lower times rank first. a and b are friends of javaplayer, c is not.
		double[] times = { 30, 42.5, 35 };
		String[] names = { "a", "b", "c" };
		String[] ids = new String[3];
		for (int i = 0; i < 3; i++) {
			ids[i] = SignIn.logIn(names[i]);
			final double t = times[i];
			await(r -> Leaderboard.updateCurrentUserScore(time, t, (s, e, score) -> r[0] = s));
		}
		Social.makeFriends(me, ids[0]);
		Social.makeFriends(me, ids[1]);
		SignIn.logIn("javaplayer");
		Score mine = (Score) await(r -> Leaderboard.updateCurrentUserScore(time, 50, (s, e, score) -> { r[1] = score; r[0] = s; }))[1];
		assertEquals(4, mine.getRank());

		assertEquals(Arrays.asList(ids[0], ids[2], ids[1], me), userIds(await(r -> Leaderboard.getScores(time, 10, 1, (s, e, l) -> { r[1] = l; r[0] = s; }))[1]));
		assertEquals(Arrays.asList(ids[0], ids[1]), userIds(await(r -> CommonLeaderboard.getFriendsScoresList(RalnevanImpl.__private.newClientFactory(),
				RalnevanImpl.__private.getAppConfig().getBootServer(), "test-app", "time", new ArrayList<String>(), 10, 1, (s, e, l) -> { r[1] = l; r[0] = s; }))[1]));
		final User user = new User();
		user.setId(me);
		assertEquals(50, ((Score) await(r -> Leaderboard.getScore(time, user, (s, e, score) -> { r[1] = score; r[0] = s; }))[1]).getScoreValue(), 0);

		assertEquals(SimpleAPIStatus.success, await(r -> Leaderboard.deleteCurrentUserScore(time, (s, e) -> r[0] = s))[0]);
		assertEquals(3, ((List<?>) await(r -> Leaderboard.getScores(time, 0, 1, (s, e, l) -> { r[1] = l; r[0] = s; }))[1]).size());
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
