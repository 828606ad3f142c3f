package com.ralnevan.global.android.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralnevan.global.android.RalnevanAlarmReceiver;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import platformserver.Bank;
import platformserver.PlatformServer;
import testsupport.PaidBilling;
import testsupport.PlatformTestRunner;
import testsupport.SignIn;

/** With the billing service answering paid: receipts stored on the device go to the server again. */
@RunWith(PlatformTestRunner.class)
public class RetryTransactionServiceTest {
	private Activity activity;
	private String userId;
	private PaidBilling store;
	private FailedTransactionManager stored;

	@Before
	public void signIn() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		userId = SignIn.signIn(activity);
		Bank.addCoinPack("coins_100", "$0.99", 100);
		store = new PaidBilling().bind();
		stored = new FailedTransactionManager(activity);
	}

	/** A paid purchase whose receipt the app stored but could not send yet. */
	private void storePaidPurchase() throws Exception {
		BankCreditItem pack = new BankCreditItem(new JSONObject("{\"sku\":\"coins_100\",\"value\":\"100\",\"currency\":\"MobaCoin\"}"), false);
		String data = store.buy("coins_100", new PayloadTranscoder().makePayload("visit-1", pack).toString());
		stored.storeFailedTransaction(data, store.signature(data), DebitImpl.getAnalytics());
	}

	@Test
	public void alarmStartsTheRetryWhichCreditsAndConsumes() throws Exception {
		storePaidPurchase();
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		new RalnevanAlarmReceiver().onReceive(activity, new Intent());
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(RetryTransactionService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(RetryTransactionService.class, started).create().startCommand(0, 1);

		SignIn.waitFor(() -> store.owned.isEmpty());
		assertTrue(PlatformServer.calls().contains("POST bank/credit"));
		assertEquals(100, Bank.balanceOf(userId));
		assertTrue(stored.loadFailedTransactionList().isEmpty());
	}

	@Test
	public void aRunWithNothingStoredEndsSoTheNextAlarmRetries() throws Exception {
		// A new process: no task kept from an earlier test's service.
		Field task = RetryTransactionService.class.getDeclaredField("task");
		task.setAccessible(true);
		task.set(null, null);
		ServiceController<RetryTransactionService> service = Robolectric.buildService(RetryTransactionService.class).create().startCommand(0, 1);

		storePaidPurchase();
		// The next alarm reaches the running service, or a new one if it stopped.
		(shadowOf(service.get()).isStoppedBySelf() ? Robolectric.buildService(RetryTransactionService.class).create() : service).startCommand(0, 2);
		SignIn.waitFor(() -> store.owned.isEmpty());
		assertEquals(100, Bank.balanceOf(userId));
	}

	@Test
	public void aRunWithoutNetworkLeavesTheNextAlarmToRetry() throws Exception {
		// A new process: no task kept from an earlier test's service.
		Field task = RetryTransactionService.class.getDeclaredField("task");
		task.setAccessible(true);
		task.set(null, null);
		storePaidPurchase();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		ServiceController<RetryTransactionService> service = Robolectric.buildService(RetryTransactionService.class).create().startCommand(0, 1);
		shadowOf(cm).setActiveNetworkInfo(network);

		// The next alarm, with the network back, sends the stored receipt.
		service.startCommand(0, 2);
		SignIn.waitFor(() -> store.owned.isEmpty());
		assertEquals(100, Bank.balanceOf(userId));
	}

	@Test
	public void receiptRefusedByTheServer() throws Exception {
		store.forge = true;
		storePaidPurchase();
		Robolectric.buildService(RetryTransactionService.class).create().startCommand(0, 1);

		// Refused for good: dropped from the device, not credited, not consumed.
		SignIn.waitFor(() -> stored.loadFailedTransactionList().isEmpty());
		assertTrue(PlatformServer.calls().contains("POST bank/credit"));
		assertEquals(0, Bank.balanceOf(userId));
		assertEquals(1, store.owned.size());
	}

	@Test
	public void messagingServiceShowsItsToast() {
		Robolectric.buildService(RalnevanBankMessagingService.class).create().startCommand(0, 1);
		ShadowLooper.idleMainLooper();
		assertEquals("Your purchase is being processed.", ShadowToast.getTextOfLatestToast());
	}
}
