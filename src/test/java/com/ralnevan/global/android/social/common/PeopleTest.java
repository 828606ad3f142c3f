package com.ralnevan.global.android.social.common;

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
import testsupport.PlatformTestRunner;
import testsupport.SignIn;

@RunWith(PlatformTestRunner.class)
public class PeopleTest {

	@Test
	public void usersThroughTheTunnelAndFromJava() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String me = SignIn.signIn(activity);
		String other = PlatformServer.registerUser("someone", "someone@example.com", "pw");
		SocialTunnel game = new SocialTunnel(activity);

		JSONArray current = game.call("People", "getCurrentUser", "");
		assertEquals(0, current.getInt(0));
		assertEquals(me, current.getJSONObject(2).getString("user_id"));
		assertEquals("someone", game.call("People", "getUserForId", JSONObject.quote(other)).getJSONObject(2).getString("nickname"));
		JSONArray both = game.call("People", "getUsersForIds", "[\"" + me + "\",\"" + other + "\"]").getJSONArray(2);
		assertEquals(other, both.getJSONObject(1).getString("user_id"));

		final Object[] r = new Object[3];
		People.getUsers(Arrays.asList(other, me), (status, error, users) -> {
			r[1] = users;
			r[0] = status;
		});
		SignIn.waitFor(() -> r[0] != null);
		assertEquals(me, ((List<User>) r[1]).get(1).getId());
		r[0] = null;
		People.getCurrentUser((status, error, user) -> {
			r[1] = user;
			r[0] = status;
		});
		SignIn.waitFor(() -> r[0] != null);
		assertEquals(me, ((User) r[1]).getId());
	}

	@Test
	public void friendsAndInvitation() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String me = SignIn.signIn(activity);
		String pal = PlatformServer.registerUser("pal", "pal@example.com", "pw");
		String stranger = PlatformServer.registerUser("stranger", "stranger@example.com", "pw");
		Social.makeFriends(me, pal);

		final Object[] r = new Object[3];
		People.getFriends(me, 0, 0, (status, error, users, start, total) -> {
			r[1] = users;
			r[2] = total;
			r[0] = status;
		});
		SignIn.waitFor(() -> r[0] != null);
		assertEquals("pal", ((List<User>) r[1]).get(0).getNickname());
		assertEquals(1, r[2]);

		r[0] = null;
		People.__private.sendFriendInviteToUserIfPossible(stranger, (status, error) -> r[0] = status);
		SignIn.waitFor(() -> r[0] != null);
		assertEquals(SimpleAPIStatus.success, r[0]);
		assertEquals(Arrays.asList(me + ">" + stranger), Social.invitations());
	}

	@Test
	public void unknownUserIdIsAnError() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SignIn.signIn(activity);
		final Object[] r = new Object[3];
		People.getUser("999999", (status, error, user) -> {
			r[1] = error;
			r[2] = user;
			r[0] = status;
		});
		SignIn.waitFor(() -> r[0] != null);
		assertEquals(SimpleAPIStatus.error, r[0]);
		assertEquals(404, ((Error) r[1]).getCode());
		assertNull(r[2]);
	}
}
