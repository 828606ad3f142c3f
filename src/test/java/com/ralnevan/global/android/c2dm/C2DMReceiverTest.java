package com.ralnevan.global.android.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralnevan.global.android.ui.NotificationActivity;
import com.selvolix.gamejs.ShadowNgJNI;
import com.selvolix.gamejs.activity.GameJSActivity;
import com.selvolix.gamejs.activity.GameJSActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import platformserver.PlatformServer;
import platformserver.Push;
import testsupport.PlatformTestRunner;
import testsupport.SignIn;

@RunWith(PlatformTestRunner.class)
public class C2DMReceiverTest {

	/** The push service's answer to C2DMReceiver.register, as it broadcasts it. */
	static void pushRegistration(Context context, String name, String value) {
		Intent answer = new Intent(C2DMBaseReceiver.REGISTRATION_INTENT).setPackage(context.getPackageName());
		context.sendBroadcast(answer.putExtra(name, value));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void registrationIdIsKeptAndSentToTheServer() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SignIn.startSdk(activity);
		// initialize asked the push service for an id; on a first start it answers before anybody signs in.
		Intent started;
		do {
			started = shadowOf(activity.getApplication()).getNextStartedService();
		} while (!C2DMReceiver.REGISTER_INTENT.equals(started.getAction()));

		pushRegistration(activity, "registration_id", "device-token-1");

		assertEquals("device-token-1", C2DMBaseReceiver.__private.getRegistrationId(activity));
		String userId = SignIn.logIn("pushed");
		SignIn.waitFor(() -> Push.deviceToken(userId) != null);
		assertEquals("device-token-1", Push.deviceToken(userId));

		// A failed registration keeps the id and sends nothing.
		pushRegistration(activity, "error", "SERVICE_NOT_AVAILABLE");
		assertEquals("device-token-1", C2DMBaseReceiver.__private.getRegistrationId(activity));
	}

	@Test
	@Config(shadows = ShadowNgJNI.class)
	public void messageShowsANotificationThatOpensTheGame() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SignIn.startSdk(activity);
		Intent message = new Intent(C2DMBaseReceiver.RECEIVE_INTENT).setPackage(activity.getPackageName())
				.putExtra("title", "Guild news").putExtra("message", "Your guild won")
				.putExtra("payload", "{\"pcid\":\"campaign-7\"}");
		activity.sendBroadcast(message);
		ShadowLooper.idleMainLooper();

		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).size());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		FrameLayout parent = new FrameLayout(activity);
		android.view.View shown = notification.contentView.apply(activity, parent);
		assertEquals("Guild news", ((TextView) shown.findViewById(activity.getResources().getIdentifier("ralnevan_notification_title", "id", activity.getPackageName()))).getText().toString());
		assertEquals("Your guild won", ((TextView) shown.findViewById(activity.getResources().getIdentifier("ralnevan_notification_text", "id", activity.getPackageName()))).getText().toString());

		// The tap opens NotificationActivity, which opens the game with the message's fields.
		notification.contentIntent.send();
		Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(NotificationActivity.class.getName(), opened.getComponent().getClassName());
		NotificationActivity trampoline = Robolectric.buildActivity(NotificationActivity.class, opened).create().get();
		Intent game = shadowOf(trampoline).getNextStartedActivity();
		assertEquals(GameJSActivity.class.getName(), game.getComponent().getClassName());
		assertEquals("Your guild won", game.getBundleExtra("__ralnevan_intent").getString("message"));
		assertTrue(trampoline.isFinishing());
		// The game hands the push's payload to its engine.
		GameJSActivityTest.cacheGLCapabilities();
		Robolectric.buildActivity(GameJSActivity.class, game).setup();
		assertEquals("{\"pcid\":\"campaign-7\"}", ShadowNgJNI.await("push "));

		// ...and reports the notification event with the campaign id from the payload.
		SignIn.waitFor(() -> PlatformServer.analyticsEvents().stream().anyMatch(e -> e.contains("NTFYACT") && e.contains("campaign-7")));
	}
}
