package com.ralnevan.global.android.social.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.ralnevan.common.android.social.CommonAppdata;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import testsupport.GameTunnel;
import testsupport.PlatformTestRunner;
import testsupport.SignIn;

@RunWith(PlatformTestRunner.class)
public class AppdataTest {

	@Test
	public void updateGetDeleteThroughTheTunnelAndFromJava() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String me = SignIn.signIn(activity);
		GameTunnel game = new GameTunnel(activity);

		JSONArray updated = game.call("Appdata", "updateEntries", "[\"level\",\"coins\",\"hat\"],[\"7\",\"120\",\"red\"]");
		assertEquals(0, updated.getInt(0));
		assertEquals(3, updated.getJSONArray(2).length());
		JSONArray got = game.call("Appdata", "getEntriesForKeys", "[\"coins\",\"hat\"]");
		assertEquals("[\"coins\",\"hat\"]", got.getJSONArray(2).toString());
		assertEquals("[\"120\",\"red\"]", got.getJSONArray(3).toString());

		final Object[] r = new Object[3];
		Appdata.deleteEntries(Arrays.asList("coins", "level"), (status, error, keys) -> r[0] = status);
		SignIn.waitFor(() -> r[0] != null);
		assertEquals(SimpleAPIStatus.success, r[0]);
		r[0] = null;
		Appdata.getEntries(Arrays.asList("level", "coins", "hat"), (status, error, keys, values) -> {
			r[1] = keys;
			r[2] = values;
			r[0] = status;
		});
		SignIn.waitFor(() -> r[0] != null);
		assertEquals(Arrays.asList("hat"), r[1]);
		assertEquals(Arrays.asList("red"), r[2]);

		// The Common layer gives the same entries as a map.
		r[0] = null;
		CommonAppdata.getEntries(me, null, RalnevanImpl.__private.newClientFactory(), RalnevanImpl.__private.getAppConfig().getBootServer(),
				RalnevanImpl.getInstance().getAppKey(), (status, error, entries) -> {
					r[1] = entries;
					r[0] = status;
				});
		SignIn.waitFor(() -> r[0] != null);
		assertEquals("red", ((HashMap<?, ?>) r[1]).get("hat"));
		assertFalse(((HashMap<?, ?>) r[1]).containsKey("coins"));
	}

	@Test
	public void valuesOutsideLatin1AreStoredAsGiven() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SignIn.signIn(activity);
		GameTunnel game = new GameTunnel(activity);

		assertEquals(0, game.call("Appdata", "updateEntries", "[\"town\"],[\"\u6771\u4eac\"]").getInt(0));
		assertEquals("[\"\u6771\u4eac\"]", game.call("Appdata", "getEntriesForKeys", "[\"town\"]").getJSONArray(3).toString());
	}

	@Test
	public void keysWithoutValuesAreABadArgument() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SignIn.signIn(activity);
		JSONArray reply = new GameTunnel(activity).call("Appdata", "updateEntries", "[\"level\",\"coins\"],[\"7\"]");
		assertEquals(1, reply.getInt(0));
		assertEquals(20003, reply.getJSONObject(1).getInt("code"));
	}
}
