package com.ralnevan.global.android.social.common;

import static com.ralnevan.global.android.social.common.SocialTunnel.await;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.ralnevan.global.android.data.RemoteNotificationPayload;
import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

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
public class RemoteNotificationTest {

	@Test
	public void sendThroughTheTunnelAndFromJava() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String me = SignIn.signIn(activity);
		String friend = PlatformServer.registerUser("friend", "friend@example.com", "pw");
		GameTunnel game = new GameTunnel(activity);

		JSONArray sent = game.call("RemoteNotification", "sendToUser",
				"{\"uid\":\"" + friend + "\"},\"Your turn\",1,\"ding\",\"turn\",\"normal\",\"\",[\"match\"],[\"42\"]");
		assertEquals(0, sent.getInt(0));
		JSONObject server = new JSONObject(Social.remoteNotifications().get(0));
		assertEquals(server.getString("id"), sent.getJSONObject(2).getString("responseId"));
		assertEquals(server.getString("published"), sent.getJSONObject(2).getString("publishedTimestamp"));
		assertEquals(me, server.getString("from"));
		assertEquals(friend, server.getString("to"));
		assertEquals("Your turn", server.getJSONObject("payload").getString("message"));
		assertEquals("42", server.getJSONObject("payload").getJSONObject("extras").getString("match"));

		final RemoteNotificationPayload payload = new RemoteNotificationPayload();
		payload.setMessage("Rematch?");
		RemoteNotificationResponse response = (RemoteNotificationResponse) await(r -> RemoteNotification.send(friend, payload, (s, e, res) -> {
			r[1] = res;
			r[0] = s;
		}))[1];
		List<String> all = Social.remoteNotifications();
		assertEquals(new JSONObject(all.get(1)).getString("id"), response.getId());
		assertEquals("Rematch?", response.getPayload().getMessage());
	}

	@Test
	public void enabledThroughTheTunnelAndFromJava() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SignIn.signIn(activity);
		GameTunnel game = new GameTunnel(activity);

		assertEquals(true, game.call("RemoteNotification", "getRemoteNotificationsEnabled", "").getBoolean(2));
		assertEquals(0, game.call("RemoteNotification", "setRemoteNotificationsEnabled", "false").getInt(0));
		assertEquals(false, await(r -> RemoteNotification.getRemoteNotificationsEnabled((s, e, on) -> {
			r[1] = on;
			r[0] = s;
		}))[1]);
		assertEquals(SimpleAPIStatus.success, await(r -> RemoteNotification.setRemoteNotificationsEnabled(true, (s, e) -> r[0] = s))[0]);
		assertEquals(true, game.call("RemoteNotification", "getRemoteNotificationsEnabled", "").getBoolean(2));
	}
}
