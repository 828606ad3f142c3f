package com.ralnevan.global.android.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ralnevan.global.android.bank.ui.BalanceButton;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import platformserver.Bank;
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
}
