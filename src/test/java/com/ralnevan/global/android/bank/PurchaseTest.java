package com.ralnevan.global.android.bank;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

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
}
