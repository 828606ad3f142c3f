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

import testsupport.PlatformTestRunner;

@RunWith(PlatformTestRunner.class)
public class TunnelStartTest {

	/** Collects what the tunnel sends back, as the game's script would see it. */
	static class RecordingClient implements RalnevanTunnelClient {
		final List<JSONObject> replies = new ArrayList<JSONObject>();
		final List<String> console = new ArrayList<String>();

		@Override
		public void receiveMessage(String message) {
			try {
				replies.add(new JSONObject(message));
			} catch (Exception e) {
				throw new AssertionError(message, e);
			}
		}

		@Override
		public void onConsoleMessage(String message, boolean error) {
			console.add(message + (error ? " (error)" : ""));
		}

		@Override
		public boolean needsUnwrappingHelp() {
			return false;
		}

		JSONArray reply(String callbackId) throws Exception {
			for (JSONObject reply : replies) {
				if (callbackId.equals(reply.getString("callback"))) {
					return reply.getJSONArray("parameterValues");
				}
			}
			throw new AssertionError("no reply for " + callbackId + " in " + replies);
		}
	}

	static String message(String iface, String method, String parameterValues) {
		return "{\"interface\":\"" + iface + "\",\"method\":\"" + method + "\",\"parameterValues\":" + JSONObject.quote(parameterValues) + "}";
	}

	@Test
	public void initializeAndQueryThroughTheTunnel() throws Exception {
		SdkStartTest.resetSdk();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecordingClient client = new RecordingClient();

		MBJSAPITunnel.forTunnelClient(client, activity, "["
				+ message("Ralnevan", "initializeRalnevanWithStandardParameters", "[1,\"tunnel-key\",\"3.0\",\"ck\",\"cs\"]") + ","
				+ message("Ralnevan", "getSDKVersion", "[\"cb1\"]") + ","
				+ message("Ralnevan", "getRalnevanVendorId", "[\"cb2\"]") + ","
				+ message("Logger", "log", "[]").replace("\"parameterValues\"", "\"message\":\"hello from script\",\"error\":true,\"x\"") + "]");
		ShadowLooper.idleMainLooper();

		assertTrue(Ralnevan.isInitialized());
		assertEquals("tunnel-key", Ralnevan.getInstance().getAppKey());
		JSONArray version = client.reply("cb1");
		assertEquals(0, version.getInt(0));
		assertTrue(version.isNull(1));
		assertEquals(Ralnevan.getInstance().getSDKVersion(), version.getString(2));
		JSONArray vendor = client.reply("cb2");
		assertEquals(Ralnevan.getRalnevanVendorId(), vendor.getString(2));
		assertEquals(1, client.console.size());
		assertTrue(client.console.get(0), client.console.get(0).startsWith("hello from script"));
	}

	@Test
	public void badArgumentGetsTheInvalidParameterReply() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecordingClient client = new RecordingClient();

		MBJSAPITunnel.forTunnelClient(client, activity, "[" + message("People", "getUsersForIds", "[\"not-a-list\",\"cb9\"]") + "]");

		JSONArray reply = client.reply("cb9");
		assertEquals(1, reply.getInt(0));
		assertEquals(20003, reply.getJSONObject(1).getInt("code"));
	}
}
