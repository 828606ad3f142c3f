package com.ralnevan.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.models.ExposeValue;
import com.selvolix.gamejs.ShadowNgJNI;
import com.selvolix.gamejs.activity.GameJSActivity;
import com.selvolix.gamejs.activity.GameJSActivityTest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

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
		// A game's own event, written as anonymous classes.
		shop.report(new IAnalyticsEvent() {
			public String getEventClass() { return "CUSTOM"; }
			public String getEventId() { return "ANON1"; }
			public String getSourceType() { return "GC"; }
			public Payload getEventPayload() {
				return new Payload() {
					@ExposeValue(name = "count")
					public final int count = 3;
				};
			}
		});
		tunnel(activity, "reportEvent", "[\"{\\\"evcl\\\":\\\"CUSTOM\\\",\\\"evid\\\":\\\"script1\\\"}\"]");
		tunnel(activity, "reportGameEvent", "[\"quest\",\"{\\\"step\\\":3}\",\"{}\"]");
		SignIn.waitFor(() -> received().keySet().containsAll(List.of("JAVA1", "LEVELUP", "ERR", "BUY", "ANON1", "SCRIPT1", "QUEST")));

		Map<String, JSONObject> events = received();
		assertEquals(2, events.get("LEVELUP").getJSONObject("evpl").getInt("level"));
		assertEquals(10, events.get("LEVELUP").getJSONObject("evpl").getJSONObject("plst").getInt("hp"));
		assertEquals("java error", events.get("ERR").getJSONObject("evpl").getString("err"));
		assertEquals("sword", events.get("BUY").getJSONObject("evpl").getString("item"));
		assertEquals(3, events.get("ANON1").getJSONObject("evpl").getInt("count"));
		assertEquals(3, events.get("QUEST").getJSONObject("evpl").getInt("step"));
		for (String evid : List.of("JAVA1", "LEVELUP", "ERR", "BUY", "SCRIPT1", "QUEST")) {
			JSONObject e = events.get(evid);
			assertEquals(evid, Long.parseLong(id), e.getLong("uid"));
			assertEquals(evid, "ANDROID", e.getString("pltfmsku"));
			assertTrue(evid, e.getString("sid").length() > 0 && e.getInt("seq") > 0 && e.has("osrev"));
		}
		assertTrue(events.get("BUY").getString("sid").startsWith("SHOP"));
	}

	/**
	 * The SDK stores a refused batch once the answer is in (on its thread or the main looper), in
	 * the storage of its analytics session factory (made once, with the first test's context).
	 */
	private static void waitForStoredBatch(String text) throws Exception {
		java.lang.reflect.Field factory = RalnevanImpl.class.getDeclaredField("eventReporterSessionFactory");
		factory.setAccessible(true);
		java.lang.reflect.Field requestStorage = com.ralnevan.android.analytics.internal.EventReporterSessionFactory.class.getDeclaredField("requestStorage");
		requestStorage.setAccessible(true);
		final com.ralnevan.ww.android.network.util.RequestStorage storage = (com.ralnevan.ww.android.network.util.RequestStorage) requestStorage.get(factory.get(null));
		SignIn.waitFor(() -> storage.getRequest() != null && storage.getRequest().getSerializedPayload().contains(text));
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
		waitForStoredBatch("first");

		PlatformServer.setAnalyticsAccepting(true);
		RalnevanImpl.reportErrorEvent("second");
		SignIn.waitFor(() -> PlatformServer.analyticsEvents().toString().contains("second"));
		SignIn.waitFor(() -> PlatformServer.analyticsEvents().toString().contains("first"));
	}

	@Test
	public void aStoppedScreensEventLeavesARefusedBatchToTheNextOne() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SignIn.signIn(activity);
		IAnalyticsActivity shop = Ralnevan.getInstance().newAnalyticsActivity("Shop");
		shop.onStart();
		shop.onStop();
		PlatformServer.setAnalyticsAccepting(false);
		RalnevanImpl.reportErrorEvent("held back");
		waitForStoredBatch("held back");

		// A late event of the stopped screen goes to its closed session.
		shop.report(new GameEvent("late", new JSONObject(), new JSONObject()));
		PlatformServer.setAnalyticsAccepting(true);
		RalnevanImpl.reportErrorEvent("next");
		SignIn.waitFor(() -> PlatformServer.analyticsEvents().toString().contains("held back"));
	}

	@Test
	@Config(shadows = ShadowNgJNI.class)
	public void pausingTheGameSendsItsSessionEnd() throws Exception {
		GameJSActivityTest.cacheGLCapabilities();
		ActivityController<GameJSActivity> game = Robolectric.buildActivity(GameJSActivity.class).setup();
		SignIn.signIn(game.get());

		game.pause();
		SignIn.waitFor(() -> PlatformServer.analyticsEvents().stream().anyMatch(e -> e.contains("\"SFN\"") && e.toUpperCase().contains("\"SID\":\"GAME")));
	}
}
