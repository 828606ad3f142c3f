package com.ralnevan.ww.android.social.ui;

import static org.junit.Assert.assertEquals;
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
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.us.android.data.SystemMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import testsupport.PlatformTestRunner;

@RunWith(PlatformTestRunner.class)
public class USMessageQueueTest {

	@Test
	public void messagesShowInOrderThenTheQueueFinishes() throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		Ralnevan.initialize(game, ServerMode.SANDBOX, "game-key", "1.0", "consumer", "secret");
		final List<String> finished = new ArrayList<String>();
		LocalBroadcastManager.getInstance(game).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finished.add(intent.getAction());
			}
		}, new IntentFilter(USMessageQueueActivity.FINISH_INTENT_FILTER));

		MessageQueueController.getInstance().enqueue(game, SystemMessage.fromJSON(new JSONObject().put("id", "m1").put("title", "Welcome").put("text", "first")));
		MessageQueueController.getInstance().enqueue(game, SystemMessage.fromJSON(new JSONObject().put("id", "m2").put("title", "News").put("text", "second")));

		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(USMessageQueueActivity.class.getName(), started.getComponent().getClassName());
		USMessageQueueActivity screen = Robolectric.buildActivity(USMessageQueueActivity.class, started).setup().get();
		ShadowLooper.idleMainLooper();

		AlertDialog first = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("first", ((TextView) first.findViewById(android.R.id.message)).getText().toString());
		first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		AlertDialog second = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("second", ((TextView) second.findViewById(android.R.id.message)).getText().toString());
		assertTrue(finished.isEmpty());
		second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals(1, finished.size());
		assertTrue(screen.isFinishing());
	}
}
