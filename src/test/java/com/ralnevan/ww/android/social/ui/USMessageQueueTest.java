package com.ralnevan.ww.android.social.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;


import com.ralnevan.global.android.MessageQueueController;
import com.ralnevan.global.android.activity.RalnevanMainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import platformserver.PlatformServer;
import testsupport.PlatformTestRunner;
import testsupport.SignIn;

@RunWith(PlatformTestRunner.class)
public class USMessageQueueTest {

	/** Starts the SDK from the host and logs in a user whose login answer carries two messages. */
	static java.util.concurrent.atomic.AtomicBoolean loginWithTwoMessages(Activity host, String url) throws Exception {
		// The queue is one static instance per sandbox: start from an empty one that shows nothing.
		java.lang.reflect.Field field = MessageQueueController.class.getDeclaredField("showingMessages");
		field.setAccessible(true);
		java.util.concurrent.atomic.AtomicBoolean showing = (java.util.concurrent.atomic.AtomicBoolean) field.get(null);
		showing.set(false);
		MessageQueueController.getInstance().getMessageQueue().clear();
		SignIn.startSdk(host);
		PlatformServer.postSystemMessage("Welcome", "first", url, true, false, 1);
		PlatformServer.postSystemMessage("News", "second", "", true, false, 1);
		PlatformServer.registerUser("reader", "reader@example.com", SignIn.PASSWORD);
		SignIn.logIn("reader");
		return showing;
	}

	/** Checks the latest alert shows the text, then presses its first button. */
	static void showsThenDismiss(String text) {
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(text, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void loginMessagesShowInOrderThenTheQueueFinishes() throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> finished = new ArrayList<String>();
		LocalBroadcastManager.getInstance(game).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finished.add(intent.getAction());
			}
		}, new IntentFilter(USMessageQueueActivity.FINISH_INTENT_FILTER));
		loginWithTwoMessages(game, "https://example.com/news");

		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(USMessageQueueActivity.class.getName(), started.getComponent().getClassName());
		ActivityController<USMessageQueueActivity> controller = Robolectric.buildActivity(USMessageQueueActivity.class, started).setup();
		USMessageQueueActivity screen = controller.get();
		// A message with a link offers View: it opens the link, and the next shows on return.
		showsThenDismiss("first");
		assertEquals("https://example.com/news", shadowOf(screen).getNextStartedActivity().getDataString());
		controller.pause().resume();
		assertTrue(finished.isEmpty());
		showsThenDismiss("second");

		assertEquals(1, finished.size());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void inAHostWithAnEmitterTheMessagesShowInItsShard() throws Exception {
		Activity host = Robolectric.buildActivity(RalnevanMainActivity.class).setup().get();
		java.util.concurrent.atomic.AtomicBoolean showing = loginWithTwoMessages(host, "");

		assertNull(shadowOf(host).getNextStartedActivity());
		showsThenDismiss("first");
		assertTrue(showing.get());
		showsThenDismiss("second");
		assertFalse(showing.get());
		assertFalse(host.isFinishing());
	}

	@Test
	public void recreatingTheScreenWhileAMessageShowsGoesOnWithTheQueue() throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		loginWithTwoMessages(game, "https://example.com/news");
		ActivityController<USMessageQueueActivity> controller = Robolectric.buildActivity(USMessageQueueActivity.class, shadowOf(game).getNextStartedActivity()).setup();
		ShadowLooper.idleMainLooper();
		assertEquals("first", ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

		// Rotation: the alert shown is gone with the old screen, and the new one goes on.
		controller.recreate();
		showsThenDismiss("second");
		assertTrue(controller.get().isFinishing());
	}
}
