package com.ralnevan.global.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.bank.Balance;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.ww.android.network.AsyncHttpResponseHandler;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.RalnevanHttpClient;
import com.ralnevan.ww.android.network.RalnevanJsonHttpResponseHandler;
import com.ralnevan.ww.android.network.util.Credentials;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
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

	@Test
	public void aResponseWithoutBodyReachesTheHandler() throws Exception {
		SignIn.startSdk(Robolectric.buildActivity(Activity.class).setup().get());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> exchange.sendResponseHeaders(204, -1));
		server.start();
		final List<String> result = new ArrayList<String>();
		try {
			RalnevanHttpClient client = RalnevanImpl.__private.newClientFactory().newClient(RalnevanHttpClient.OAUTH_V1);
			client.setBaseURL("http://127.0.0.1:" + server.getAddress().getPort() + "/empty");
			client.sendRequest(new HttpRequest(), new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String content) {
					result.add("success " + content);
				}

				@Override
				public void onFailure(Throwable error, String content) {
					result.add("failure " + error);
				}
			});
			SignIn.waitFor(() -> !result.isEmpty());
			client.sendRequest(new HttpRequest(), new RalnevanJsonHttpResponseHandler() {
				@Override
				public void onError(Error error, JSONObject errorResponse) {
					result.add("error " + error.getCode());
				}
			});
			SignIn.waitFor(() -> result.size() == 2);
		} finally {
			server.stop(0);
		}
		assertEquals(List.of("success null", "error " + ErrorMap.UNKNOWN_ERROR.getCode()), result);
	}
}
