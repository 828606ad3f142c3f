package com.ralnevan.global.android.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import platformserver.Bank;
import platformserver.PlatformServer;
import testsupport.GameTunnel;
import testsupport.PlatformTestRunner;
import testsupport.SignIn;

@RunWith(PlatformTestRunner.class)
public class DebitTest {
	private Activity activity;
	private String userId;

	@Before
	public void signIn() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		userId = SignIn.signIn(activity);
		Bank.addItem("sword", "Sword", 120);
	}

	/** Brings up the confirm screen the SDK started and waits for its confirm dialog. */
	private AlertDialog confirmScreen() throws Exception {
		SignIn.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(DebitTransactionActivity.class.getName(), started.getComponent().getClassName());
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(DebitTransactionActivity.class, started).setup();
		SignIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void createOpenCloseThroughTheTunnel() throws Exception {
		Bank.grant(userId, 500);
		GameTunnel game = new GameTunnel(activity);
		game.send("BankDebit", "createTransactionForItem", "[{\"itemId\":\"sword\",\"name\":\"Sword\",\"price\":120},2,\"two swords\",\"cb\"]");

		AlertDialog confirm = confirmScreen();
		String text = shadowOf(confirm).getMessage().toString();
		assertTrue(text, text.contains("2 Sword") && text.contains("240") && text.contains("500"));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		JSONArray created = game.await("cb");
		assertEquals(0, created.getInt(0));
		JSONObject txn = created.getJSONObject(2);
		assertEquals("authorized", txn.getString("state"));
		assertEquals("authorized", game.call("BankDebit", "getTransaction", JSONObject.quote(txn.getString("id"))).getJSONObject(2).getString("state"));

		assertEquals("open", game.call("BankDebit", "openTransaction", txn.toString()).getJSONObject(2).getString("state"));
		assertEquals(260, Bank.balanceOf(userId));
		JSONArray closed = game.call("BankDebit", "closeTransaction", txn.toString());
		assertEquals(0, closed.getInt(0));
		assertEquals("closed", closed.getJSONObject(2).getString("state"));
		assertEquals(260, Bank.balanceOf(userId));
	}

	@Test
	public void continueCancelAndGetFromJava() throws Exception {
		Bank.grant(userId, 500);
		final Object[] result = new Object[4];
		// A transaction left new (created, never confirmed) goes on through the same screen.
		new DebitCreateTransaction(activity, null, "", DebitImpl.getAnalytics()).create(billing(), "later", new Debit.OnCreateComplete() {
			public void onSuccess(String id) {
				result[0] = id;
			}

			public void onError(Error error) {
			}
		});
		SignIn.waitFor(() -> result[0] != null);
		Debit.continueTransaction(activity, (String) result[0], (status, error, txn) -> result[1] = txn);
		confirmScreen().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		SignIn.waitFor(() -> result[1] != null);
		assertEquals(Transaction.TransactionState.STATE_AUTHORIZED, ((Transaction) result[1]).getState());

		Debit.cancelTransaction((Transaction) result[1], (status, error, txn) -> result[2] = status);
		SignIn.waitFor(() -> result[2] != null);
		Debit.getTransaction((String) result[0], (status, error, txn) -> result[3] = txn);
		SignIn.waitFor(() -> result[3] != null);
		assertEquals(Transaction.TransactionState.STATE_CANCELED, ((Transaction) result[3]).getState());
		assertEquals(500, Bank.balanceOf(userId));
	}

	@Test
	public void balanceTooLow() throws Exception {
		Bank.grant(userId, 100);
		Debit.createTransactionForItem(activity, item(), 1, "", (status, error, txn) -> {});
		Activity screen = Robolectric.buildActivity(DebitTransactionActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		// No debit is made; the screen opens the balance warning instead.
		SignIn.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals(RalnevanWebViewActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(PlatformServer.calls().contains("GET bank/balance"));
		assertFalse(PlatformServer.calls().contains("POST bank/debit/@app"));

		// The server refuses to open a debit the balance no longer covers, and gives an opened
		// debit's price back when it is canceled.
		Bank.grant(userId, 100);
		String first = Bank.debit(userId, "sword", 1, "authorized");
		String second = Bank.debit(userId, "sword", 1, "authorized");
		final Object[] result = new Object[3];
		Debit.openTransaction(first, (status, error, txn) -> result[0] = status);
		SignIn.waitFor(() -> result[0] != null);
		Debit.openTransaction(second, (status, error, txn) -> result[1] = error);
		SignIn.waitFor(() -> result[1] != null);
		assertEquals(SimpleAPIStatus.success, result[0]);
		assertEquals(402, ((Error) result[1]).getCode());
		assertEquals(80, Bank.balanceOf(userId));
		Debit.cancelTransaction(first, (status, error, txn) -> result[2] = status);
		SignIn.waitFor(() -> result[2] != null);
		assertEquals(SimpleAPIStatus.success, result[2]);
		assertEquals(200, Bank.balanceOf(userId));
	}

	private static ItemData item() {
		ItemData item = new ItemData();
		item.setId("sword");
		item.setName("Sword");
		item.setPrice(120);
		return item;
	}

	private static java.util.ArrayList<BillingItem> billing() {
		BillingItem b = new BillingItem();
		b.setItem(item());
		b.setQuantity(1);
		java.util.ArrayList<BillingItem> list = new java.util.ArrayList<BillingItem>();
		list.add(b);
		return list;
	}
}
