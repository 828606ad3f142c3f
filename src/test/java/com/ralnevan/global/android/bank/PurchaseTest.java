package com.ralnevan.global.android.bank;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import testsupport.GameTunnel;
import testsupport.PlatformTestRunner;
import testsupport.SignIn;

/** The purchase-transaction API answers "not supported" for every call (Purchase.java). */
@RunWith(PlatformTestRunner.class)
public class PurchaseTest {
	private static final String TXN = "{\"id\":\"7\",\"comment\":\"\",\"state\":\"new\",\"published\":\"p\",\"updated\":\"u\",\"items\":[]}";

	@Test
	public void everyCallThroughTheTunnel() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SignIn.signIn(activity);
		GameTunnel game = new GameTunnel(activity);
		String[][] calls = { { "createTransaction", "{\"itemId\":\"sword\",\"price\":5},1,\"c\"" }, { "continueTransaction", TXN },
				{ "closeTransaction", TXN + ",\"invoice-1\"" }, { "cancelTransaction", TXN }, { "getTransaction", "\"7\"" },
				{ "getUnfinishedItemTransactions", "" } };
		for (String[] call : calls) {
			assertEquals(call[0], ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED.getCode(),
					game.call("BankPurchase", call[0], call[1]).getJSONObject(1).getInt("code"));
		}
	}

	@Test
	public void everyCallFromJava() {
		final Error[] errors = new Error[6];
		Purchase.createTransaction(null, new ItemData(), 1, "", (status, error, txn) -> errors[0] = error);
		Purchase.continueTransaction(null, new Transaction(), (status, error, txn) -> errors[1] = error);
		Purchase.closeTransaction(new Transaction(), "invoice-1", (status, error, txn) -> errors[2] = error);
		Purchase.cancelTransaction(new Transaction(), (status, error, txn) -> errors[3] = error);
		Purchase.getTransaction("7", (status, error, txn) -> errors[4] = error);
		Purchase.getUnfinishedItemTransactions((status, error, txns) -> errors[5] = error);
		for (Error error : errors) {
			assertEquals(ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED.getCode(), error.getCode());
		}
	}
}
