package com.ralnevan.global.android.bank;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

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
	public void itemIdsWithASlash() throws Exception {
		Bank.addItem("armour/helmet", "Helmet", 40);
		JSONArray two = new GameTunnel(activity).call("BankInventory", "getItemsForIds", "[\"armour/helmet\",\"sword\"]");
		assertEquals(0, two.getInt(0));
		assertEquals("armour/helmet", two.getJSONArray(2).getJSONObject(0).getString("id"));
		assertEquals("sword", two.getJSONArray(2).getJSONObject(1).getString("id"));
	}
}
