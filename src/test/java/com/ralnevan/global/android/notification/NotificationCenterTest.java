package com.ralnevan.global.android.notification;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.ralnevan.global.android.MBJSAPITunnel;
import com.ralnevan.global.android.RalnevanTunnelClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import testsupport.PlatformTestRunner;

@RunWith(PlatformTestRunner.class)
public class NotificationCenterTest {
	private final List<String> script = new ArrayList<String>();
	private final RalnevanTunnelClient game = new RalnevanTunnelClient() {
		@Override
		public void receiveMessage(String message) {
			script.add(message);
		}

		@Override
		public void onConsoleMessage(String message, boolean error) {
		}

		@Override
		public boolean needsUnwrappingHelp() {
			return false;
		}
	};

	private void send(Activity activity, String method, String values) {
		MBJSAPITunnel.forTunnelClient(game, activity, "[{\"interface\":\"Notification\",\"method\":\"" + method + "\",\"parameterValues\":"
				+ JSONObject.quote(values) + "}]");
	}

	private static void post(boolean visible) throws Exception {
		Notification n = Notification.__private.notification("RalnevanUIVisible");
		n.initWithJson(new JSONObject().put("visible", visible));
		NotificationCenter.__private.getInstance().postNotification(n);
	}

	@Test
	public void javaAndTunnelObserversGetPostsUntilDeregistered() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Boolean> java = new ArrayList<Boolean>();
		Observer observer = RalnevanNotifications.RalnevanUIVisible.addObserver(n -> java.add(((RalnevanNotifications.RalnevanUIVisible) n).getVisible()));
		send(activity, "registerObserver", "[\"RalnevanUIVisible\",\"obs1\"]");

		post(true);
		assertEquals(1, java.size());
		assertEquals(true, java.get(0));
		JSONObject message = new JSONObject(script.get(0));
		assertEquals("postNotification", message.getString("method"));
		JSONArray values = message.getJSONArray("parameterValues");
		assertEquals("obs1", values.getString(1));
		assertEquals(true, values.getJSONObject(2).getBoolean("visible"));

		// A post from the script reaches the Java observer (and the script's own).
		send(activity, "post", "[\"RalnevanUIVisible\",{\"visible\":false}]");
		assertEquals(false, java.get(1));
		assertEquals(2, script.size());

		RalnevanNotifications.RalnevanUIVisible.removeObserver(observer);
		send(activity, "deregisterObserver", "[\"RalnevanUIVisible\",\"obs1\"]");
		post(true);
		assertEquals(2, java.size());
		assertEquals(2, script.size());
	}

	@Test
	public void secondNativeAddForSameContextReplacesTheFirstObserver() throws Exception {
		final List<Long> posts = new ArrayList<Long>();
		NotificationCenter.__private.addRalnevanNotificationObserver(42L, "RalnevanUIVisible", (guid, n) -> posts.add(guid));
		NotificationCenter.__private.addRalnevanNotificationObserver(42L, "RalnevanUIVisible", (guid, n) -> posts.add(guid));
		NotificationCenter.__private.removeRalnevanNotificationObserver(42L);
		post(true);
		assertEquals(0, posts.size());
	}
}
