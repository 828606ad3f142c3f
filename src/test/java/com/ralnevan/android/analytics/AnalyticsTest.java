package com.ralnevan.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import platformserver.PlatformServer;
import testsupport.GameTunnel;
import testsupport.PlatformTestRunner;
import testsupport.SignIn;

@RunWith(PlatformTestRunner.class)
public class AnalyticsTest {

	/** The events the server received, by evid. */
	private static Map<String, JSONObject> received() throws Exception {
		Map<String, JSONObject> events = new HashMap<String, JSONObject>();
		for (String e : PlatformServer.analyticsEvents()) {
			JSONObject json = new JSONObject(e);
			events.put(json.getString("evid"), json);
		}
		return events;
	}

	private static void tunnel(Activity activity, String method, String parameterValues) {
		new GameTunnel(activity).send("Analytics", method, parameterValues);
	}

	@Test
	public void eventsReachTheServerWithTheSessionsData() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String id = SignIn.signIn(activity);

		RalnevanImpl.reportAnalyticsEvent("{\"evcl\":\"CUSTOM\",\"evid\":\"java1\"}");
		RalnevanImpl.reportGameEvent("level_up", "{\"level\":2}", "{\"hp\":10}");
		RalnevanImpl.reportErrorEvent("java error");
		IAnalyticsActivity shop = Ralnevan.getInstance().newAnalyticsActivity("Shop");
		shop.onStart();
		shop.report(new GameEvent("buy", new JSONObject("{\"item\":\"sword\"}"), new JSONObject()));
		tunnel(activity, "reportEvent", "[\"{\\\"evcl\\\":\\\"CUSTOM\\\",\\\"evid\\\":\\\"script1\\\"}\"]");
		tunnel(activity, "reportGameEvent", "[\"quest\",\"{\\\"step\\\":3}\",\"{}\"]");
		SignIn.waitFor(() -> received().keySet().containsAll(List.of("JAVA1", "LEVELUP", "ERR", "BUY", "SCRIPT1", "QUEST")));

		Map<String, JSONObject> events = received();
		assertEquals(2, events.get("LEVELUP").getJSONObject("evpl").getInt("level"));
		assertEquals(10, events.get("LEVELUP").getJSONObject("evpl").getJSONObject("plst").getInt("hp"));
		assertEquals("java error", events.get("ERR").getJSONObject("evpl").getString("err"));
		assertEquals("sword", events.get("BUY").getJSONObject("evpl").getString("item"));
		assertEquals(3, events.get("QUEST").getJSONObject("evpl").getInt("step"));
		for (String evid : List.of("JAVA1", "LEVELUP", "ERR", "BUY", "SCRIPT1", "QUEST")) {
			JSONObject e = events.get(evid);
			assertEquals(evid, Long.parseLong(id), e.getLong("uid"));
			assertEquals(evid, "ANDROID", e.getString("pltfmsku"));
			assertTrue(evid, e.getString("sid").length() > 0 && e.getInt("seq") > 0 && e.has("osrev"));
		}
		assertTrue(events.get("BUY").getString("sid").startsWith("SHOP"));
	}

	@Test
	public void aRefusedBatchIsSentWithTheNextOne() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SignIn.signIn(activity);
		final int sent = PlatformServer.calls().size();
		PlatformServer.setAnalyticsAccepting(false);
		tunnel(activity, "reportErrorEvent", "[\"first\"]");
		SignIn.waitFor(() -> PlatformServer.calls().subList(sent, PlatformServer.calls().size()).contains("POST pipes/r.2/bulk_record_stats"));
		assertTrue(!PlatformServer.analyticsEvents().toString().contains("first"));
		// The SDK stores the refused batch once the answer is in (on its thread or the main looper).
		final long stored = System.currentTimeMillis() + 500;
		SignIn.waitFor(() -> System.currentTimeMillis() > stored);

		PlatformServer.setAnalyticsAccepting(true);
		RalnevanImpl.reportErrorEvent("second");
		SignIn.waitFor(() -> PlatformServer.analyticsEvents().toString().contains("second"));
		SignIn.waitFor(() -> PlatformServer.analyticsEvents().toString().contains("first"));
	}
}
