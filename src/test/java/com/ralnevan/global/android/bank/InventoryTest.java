package com.ralnevan.global.android.bank;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.ralnevan.global.android.lang.SimpleAPIStatus;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import platformserver.Bank;
import testsupport.GameTunnel;
import testsupport.PlatformTestRunner;
import testsupport.SignIn;

@RunWith(PlatformTestRunner.class)
public class InventoryTest {
	private Activity activity;

	@Before
	public void signIn() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		SignIn.signIn(activity);
		Bank.addItem("sword", "Sword", 120);
		Bank.addItem("shield", "Shield", 80);
	}

	@Test
	public void itemsThroughTheTunnel() throws Exception {
		GameTunnel game = new GameTunnel(activity);
		JSONArray one = game.call("BankInventory", "getItemForId", "\"sword\"");
		assertEquals(0, one.getInt(0));
		assertEquals("Sword", one.getJSONObject(2).getString("name"));
		assertEquals(120, one.getJSONObject(2).getInt("price"));

		JSONArray two = game.call("BankInventory", "getItemsForIds", "[\"shield\",\"sword\"]");
		assertEquals(0, two.getInt(0));
		assertEquals("shield", two.getJSONArray(2).getJSONObject(0).getString("id"));
		assertEquals("sword", two.getJSONArray(2).getJSONObject(1).getString("id"));
	}

	@Test
	public void itemsFromJava() throws Exception {
		final Object[] result = new Object[3];
		Inventory.getItemsForIds(Arrays.asList("sword", "shield"), (status, error, items) -> {
			result[0] = status;
			result[1] = items;
		});
		Inventory.getItemForId("nothing-here", (status, error, item) -> result[2] = error);
		SignIn.waitFor(() -> result[0] != null && result[2] != null);

		assertEquals(SimpleAPIStatus.success, result[0]);
		assertEquals(80, ((List<ItemData>) result[1]).get(1).getPrice());
		assertEquals(404, ((com.ralnevan.global.android.lang.Error) result[2]).getCode());
	}
}
