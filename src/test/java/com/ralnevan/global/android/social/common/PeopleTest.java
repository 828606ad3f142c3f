package com.ralnevan.global.android.social.common;

import static com.ralnevan.global.android.social.common.SocialTunnel.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import platformserver.PlatformServer;
import platformserver.Social;
import testsupport.GameTunnel;
import testsupport.PlatformTestRunner;
import testsupport.SignIn;

@RunWith(PlatformTestRunner.class)
public class PeopleTest {

	@Test
	public void usersThroughTheTunnelAndFromJava() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final String me = SignIn.signIn(activity);
		final String other = PlatformServer.registerUser("someone", "someone@example.com", "pw");
		GameTunnel game = new GameTunnel(activity);

		JSONArray current = game.call("People", "getCurrentUser", "");
		assertEquals(0, current.getInt(0));
		assertEquals(me, current.getJSONObject(2).getString("user_id"));
		assertEquals("someone", game.call("People", "getUserForId", JSONObject.quote(other)).getJSONObject(2).getString("nickname"));
		JSONArray both = game.call("People", "getUsersForIds", "[\"" + me + "\",\"" + other + "\"]").getJSONArray(2);
		assertEquals(other, both.getJSONObject(1).getString("user_id"));

		assertEquals(me, ((List<User>) await(r -> People.getUsers(Arrays.asList(other, me), (s, e, users) -> {
			r[1] = users;
			r[0] = s;
		}))[1]).get(1).getId());
		assertEquals(me, ((User) await(r -> People.getCurrentUser((s, e, user) -> {
			r[1] = user;
			r[0] = s;
		}))[1]).getId());
	}

	@Test
	public void friendsAndInvitation() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final String me = SignIn.signIn(activity);
		String pal = PlatformServer.registerUser("pal", "pal@example.com", "pw");
		final String stranger = PlatformServer.registerUser("stranger", "stranger@example.com", "pw");
		Social.makeFriends(me, pal);

		Object[] r = await(x -> People.getFriends(me, 0, 0, (s, e, users, start, total) -> {
			x[1] = users;
			x[2] = total;
			x[0] = s;
		}));
		assertEquals("pal", ((List<User>) r[1]).get(0).getNickname());
		assertEquals(1, r[2]);

		assertEquals(SimpleAPIStatus.success, await(x -> People.__private.sendFriendInviteToUserIfPossible(stranger, (s, e) -> x[0] = s))[0]);
		assertEquals(Arrays.asList(me + ">" + stranger), Social.invitations());
	}

	@Test
	public void unknownUserIdIsAnError() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SignIn.signIn(activity);
		Object[] r = await(x -> People.getUser("999999", (s, e, user) -> {
			x[1] = e;
			x[2] = user;
			x[0] = s;
		}));
		assertEquals(SimpleAPIStatus.error, r[0]);
		assertEquals(404, ((Error) r[1]).getCode());
		assertNull(r[2]);
	}
}
