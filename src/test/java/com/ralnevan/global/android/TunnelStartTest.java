package com.ralnevan.global.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import testsupport.GameTunnel;
import testsupport.PlatformTestRunner;
import testsupport.SignIn;

@RunWith(PlatformTestRunner.class)
public class TunnelStartTest {

	/** The game's side of the tunnel, keeping the console lines it is given. */
	static class RecordingClient extends GameTunnel {
		final List<String> console = new ArrayList<String>();

		RecordingClient(Activity activity) {
			super(activity);
		}

		@Override
		public void onConsoleMessage(String message, boolean error) {
			console.add(message + (error ? " (error)" : ""));
		}
	}

	static String message(String iface, String method, String parameterValues) {
		return "{\"interface\":\"" + iface + "\",\"method\":\"" + method + "\",\"parameterValues\":" + JSONObject.quote(parameterValues) + "}";
	}

	@Test
	public void initializeAndQueryThroughTheTunnel() throws Exception {
		SignIn.resetSdk();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecordingClient client = new RecordingClient(activity);

		MBJSAPITunnel.forTunnelClient(client, activity, "["
				+ message("Ralnevan", "initializeRalnevanWithStandardParameters", "[1,\"tunnel-key\",\"3.0\",\"ck\",\"cs\"]") + ","
				+ message("Ralnevan", "getSDKVersion", "[\"cb1\"]") + ","
				+ message("Ralnevan", "getRalnevanVendorId", "[\"cb2\"]") + ","
				+ message("Logger", "log", "[]").replace("\"parameterValues\"", "\"message\":\"hello from script\",\"error\":true,\"x\"") + "]");
		ShadowLooper.idleMainLooper();

		assertTrue(Ralnevan.isInitialized());
		assertEquals("tunnel-key", Ralnevan.getInstance().getAppKey());
		JSONArray version = client.await("cb1");
		assertEquals(0, version.getInt(0));
		assertTrue(version.isNull(1));
		assertEquals(Ralnevan.getInstance().getSDKVersion(), version.getString(2));
		JSONArray vendor = client.await("cb2");
		assertEquals(Ralnevan.getRalnevanVendorId(), vendor.getString(2));
		assertEquals(1, client.console.size());
		assertTrue(client.console.get(0), client.console.get(0).startsWith("hello from script"));
	}

	@Test
	public void badArgumentGetsTheInvalidParameterReply() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecordingClient client = new RecordingClient(activity);

		MBJSAPITunnel.forTunnelClient(client, activity, "[" + message("People", "getUsersForIds", "[\"not-a-list\",\"cb9\"]") + "]");

		JSONArray reply = client.await("cb9");
		assertEquals(1, reply.getInt(0));
		assertEquals(20003, reply.getJSONObject(1).getInt("code"));
	}
}
