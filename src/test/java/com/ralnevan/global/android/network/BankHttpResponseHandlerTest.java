package com.ralnevan.global.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;

import com.ralnevan.global.android.bank.Balance;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.ww.android.network.util.Credentials;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import platformserver.PlatformServer;
import testsupport.PlatformTestRunner;
import testsupport.SignIn;

@RunWith(PlatformTestRunner.class)
public class BankHttpResponseHandlerTest {

	@Test
	public void a401ReestablishesTheSessionAndResends() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String id = SignIn.signIn(activity);
		String oldToken = Credentials.getInstance(activity).getOAuth2Token();
		PlatformServer.expireAccessTokens();
		final List<String> result = new ArrayList<String>();

		Balance.get(new Balance.OnGetBalanceComplete() {
			@Override
			public void onSuccess(int balance, String currency, String currencyIconURL) {
				result.add("balance " + currency);
			}

			@Override
			public void onError(Error error) {
				result.add("error " + error.getCode());
			}
		});
		SignIn.waitFor(() -> !result.isEmpty());

		assertEquals(1, result.size());
		assertEquals(true, result.get(0).startsWith("balance"));
		List<String> calls = new ArrayList<String>(PlatformServer.calls());
		calls.removeIf(call -> call.contains("pipes/")); // analytics batches may come in between
		assertEquals(List.of("GET bank/balance", "POST session", "GET bank/balance"), calls.subList(calls.size() - 3, calls.size()));
		String newToken = Credentials.getInstance(activity).getOAuth2Token();
		assertNotEquals(oldToken, newToken);
		assertEquals(id, PlatformServer.userIdForToken(newToken));
	}
}
