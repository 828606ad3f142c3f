package com.ralnevan.ww.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.selvolix.gamejs.activity.GameJSActivity;
import com.selvolix.gamejs.activity.GameJSActivityTest;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import platformserver.PlatformServer;
import testsupport.PlatformTestRunner;
import testsupport.SignIn;

@RunWith(PlatformTestRunner.class)
public class HeartbeatServiceTest {

	static Intent nextHeartbeatIntent(Activity activity) {
		Intent started;
		do {
			started = shadowOf(activity.getApplication()).getNextStartedService();
		} while (started.getComponent() == null || !HeartbeatService.class.getName().equals(started.getComponent().getClassName()));
		return started;
	}

	static List<JSONObject> heartbeats() throws Exception {
		return PlatformServer.analyticsEvents().stream().filter(e -> e.contains("\"SHB\"")).map(e -> {
			try {
				return new JSONObject(e).getJSONObject("evpl");
			} catch (Exception x) {
				throw new AssertionError(x);
			}
		}).collect(Collectors.toList());
	}

	@Test
	public void resumedGameSendsHeartbeatsUntilPaused() throws Exception {
		// The game is resumed before its engine initializes the SDK.
		SignIn.resetSdk();
		GameJSActivityTest.cacheGLCapabilities();
		ActivityController<GameJSActivity> game = Robolectric.buildActivity(GameJSActivity.class).setup();
		Activity activity = game.get();
		SignIn.startSdk(activity);

		// The system runs the service on the intents the SDK sends it.
		ServiceController<HeartbeatService> service = Robolectric.buildService(HeartbeatService.class, nextHeartbeatIntent(activity)).create().startCommand(0, 1);
		ShadowLooper.idleMainLooper();
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		SignIn.waitFor(() -> heartbeats().size() >= 2);
		List<JSONObject> beats = heartbeats();
		assertEquals(0, beats.get(0).getInt("seq"));
		assertEquals(1, beats.get(1).getInt("seq"));
		assertEquals(beats.get(0).getString("sid"), beats.get(1).getString("sid"));
		assertTrue(beats.get(0).getString("sid").matches("[0-9a-f]{32}"));

		game.pause();
		service.withIntent(nextHeartbeatIntent(activity)).startCommand(0, 2);
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}
