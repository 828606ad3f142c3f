package com.ralnevan.global.android.social.common;

import android.app.Activity;

import com.ralnevan.global.android.MBJSAPITunnel;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.RalnevanTunnelClient;
import com.ralnevan.global.android.lang.CancelableAPIStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import platformserver.PlatformServer;
import testsupport.SignIn;

/** The game's script side of the tunnel for the social tests, and a second user's login. */
final class SocialTunnel implements RalnevanTunnelClient {
	final List<JSONObject> messages = new ArrayList<JSONObject>();
	private final Activity activity;
	private int next;

	SocialTunnel(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void receiveMessage(String message) {
		try {
			messages.add(new JSONObject(message));
		} catch (Exception e) {
			throw new AssertionError(message, e);
		}
	}

	@Override
	public void onConsoleMessage(String message, boolean error) {
	}

	@Override
	public boolean needsUnwrappingHelp() {
		return false;
	}

	/** Sends iface_method with the arguments (JSON text, no callback id); returns the reply's values. */
	JSONArray call(String iface, String method, String arguments) throws Exception {
		final String callback = "cb" + (++next);
		MBJSAPITunnel.forTunnelClient(this, activity, "[{\"interface\":\"" + iface + "\",\"method\":\"" + method + "\",\"parameterValues\":"
				+ JSONObject.quote("[" + arguments + (arguments.isEmpty() ? "" : ",") + JSONObject.quote(callback) + "]") + "}]");
		SignIn.waitFor(() -> reply(callback) != null);
		return reply(callback);
	}

	private JSONArray reply(String callback) throws Exception {
		for (JSONObject m : messages) {
			if (callback.equals(m.optString("callback"))) {
				return m.getJSONArray("parameterValues");
			}
		}
		return null;
	}

	/** Runs a Java call whose callback fills r[1..], then r[0] with its status; returns r. */
	static Object[] await(Consumer<Object[]> call) throws Exception {
		final Object[] r = new Object[4];
		call.accept(r);
		SignIn.waitFor(() -> r[0] != null);
		return r;
	}

	/** Logs the SDK in as this user (registered if new) without a server reset; returns its id. */
	static String logIn(String gamertag) throws Exception {
		if (PlatformServer.findUserId(gamertag) == null) {
			PlatformServer.registerUser(gamertag, gamertag + "@example.com", SignIn.PASSWORD);
		}
		final Object[] status = new Object[1];
		RalnevanImpl.__private.newSessionHandler().loginWithUsernameAndPassword(gamertag, SignIn.PASSWORD,
				(s, error, data, credentials, cookies) -> status[0] = s);
		SignIn.waitFor(() -> status[0] != null);
		if (status[0] != CancelableAPIStatus.success) {
			throw new AssertionError("login failed for " + gamertag);
		}
		return PlatformServer.findUserId(gamertag);
	}
}
