package com.ralnevan.global.android.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ralnevan.global.android.bank.ui.BalanceButton;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;

import java.util.Collections;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import platformserver.Bank;
import platformserver.PlatformServer;
import testsupport.GameTunnel;
import testsupport.PlatformTestRunner;
import testsupport.SignIn;
import testsupport.Views;

@RunWith(PlatformTestRunner.class)
public class BalanceTest {
	private Activity activity;

	@Before
	public void signIn() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Bank.grant(SignIn.signIn(activity), 345);
	}

	@Test
	public void balanceAndButtonThroughTheTunnel() throws Exception {
		GameTunnel game = new GameTunnel(activity);
		JSONArray details = game.call("SocialService", "getCurrentBalanceDetails", "20");
		assertEquals(0, details.getInt(0));
		assertTrue(details.getInt(2) > 0);
		assertEquals("MobaCoin", details.getString(3));
		assertTrue(details.getString(5).startsWith("data:image/png;base64,"));

		assertEquals(0, game.call("SocialService", "showBalanceButton", "10,20,120,60").getInt(0));
		SignIn.waitFor(() -> Views.find(activity.getWindow().getDecorView(), BalanceButton.class) != null);
		game.send("SocialService", "hideBalanceButton", "[]");
		SignIn.waitFor(() -> Views.find(activity.getWindow().getDecorView(), BalanceButton.class) == null);
	}

	@Test
	public void buttonOfDestroyedActivityIgnoresBalanceUpdate() throws Exception {
		ActivityController<Activity> shown = Robolectric.buildActivity(Activity.class).setup();
		new GameTunnel(shown.get()).call("SocialService", "showBalanceButton", "10,20,120,60");
		SignIn.waitFor(() -> Collections.frequency(PlatformServer.calls(), "GET bank/balance") == 1); // the button's first read
		// The user leaves the activity; destroying it removes its window.
		shown.get().finish();
		shown.pause().stop().destroy();

		// Posted as the SDK posts it after a debit; the live activity's balance read comes after it.
		NotificationCenter.__private.getInstance().postNotification(Notification.__private.notification("BalanceUpdate"));
		new GameTunnel(activity).call("SocialService", "getCurrentBalanceDetails", "20");
		assertEquals(2, Collections.frequency(PlatformServer.calls(), "GET bank/balance"));
	}
}
