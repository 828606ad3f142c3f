package com.ralnevan.ww.android.bank.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevan.global.android.social.common.Service;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import platformserver.Bank;
import platformserver.PlatformServer;
import testsupport.GameTunnel;
import testsupport.PaidBilling;
import testsupport.PlatformTestRunner;
import testsupport.SignIn;

@RunWith(PlatformTestRunner.class)
public class USBankActivityTest {
	private Activity activity;
	private String userId;
	private Activity bank;

	@Before
	public void signIn() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		userId = SignIn.signIn(activity);
		Bank.addCoinPack("coins_100", "$0.99", 100);
		Bank.addCoinPack("coins_550", "$4.99", 550);
		ShadowDialog.reset();
	}

	/** Brings up the bank screen the SDK started, taps the first coin pack and confirms. */
	private List<USBankItemButton> buyFirstPack() throws Exception {
		SignIn.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(USBankActivity.class.getName(), started.getComponent().getClassName());
		bank = Robolectric.buildActivity(USBankActivity.class, started).setup().get();
		List<USBankItemButton> packs = new ArrayList<USBankItemButton>();
		SignIn.waitFor(() -> {
			packs.clear();
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				find(d.getWindow().getDecorView(), packs);
			}
			return packs.size() == 2;
		});
		packs.get(0).imageView.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Buy 100 coins for $0.99?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return packs;
	}

	private static void waitForMessage(String text) throws Exception {
		SignIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	@Test
	public void unpaidPurchaseFromTheGame() throws Exception {
		new GameTunnel(activity).send("SocialService", "openBankDialog", "[]");
		List<USBankItemButton> packs = buyFirstPack();
		assertEquals("$4.99", packs.get(1).priceView.getText().toString());
		assertEquals("550", packs.get(1).currencyView.getText().toString());

		// The billing stand-in ends the buy cancelled: nothing is credited.
		waitForMessage("The purchase did not happen.");
		assertEquals(0, Bank.balanceOf(userId));
		assertFalse(PlatformServer.calls().contains("POST bank/credit"));
	}

	@Test
	public void paidPurchaseIsCreditedAndConsumed() throws Exception {
		PaidBilling store = new PaidBilling().bind();
		Service.openBankDialog(activity, (status, error) -> {});
		buyFirstPack();
		SignIn.waitFor(() -> shadowOf(bank).getLastIntentSenderRequest() != null);
		shadowOf(bank).callOnActivityResult(shadowOf(bank).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, store.paidResult());

		waitForMessage("Your coins have been added.");
		assertTrue(PlatformServer.calls().contains("POST bank/credit"));
		assertEquals(100, Bank.balanceOf(userId));
		assertTrue(store.owned.isEmpty());
	}

	private static void find(View view, List<USBankItemButton> found) {
		if (view instanceof USBankItemButton) {
			found.add((USBankItemButton) view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			find(((ViewGroup) view).getChildAt(i), found);
		}
	}
}
