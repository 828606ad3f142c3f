package com.ralnevan.ww.android.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.us.android.data.CPIProduct;
import com.selvolix.gamejs.ShadowNgJNI;
import com.selvolix.gamejs.activity.GameJSActivity;
import com.selvolix.gamejs.activity.GameJSActivityTest;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import platformserver.Social;
import testsupport.PlatformTestRunner;
import testsupport.SignIn;

@RunWith(PlatformTestRunner.class)
@Config(shadows = ShadowNgJNI.class)
public class CPIProductsTest {

	@Test
	public void acceptedOfferIsCountedAndOpensTheStorePage() throws Exception {
		GameJSActivityTest.cacheGLCapabilities();
		GameJSActivity game = Robolectric.buildActivity(GameJSActivity.class).setup().get();
		String id = SignIn.signIn(game);
		Social.addGame("other-app", "Other Game", "com.example.othergame");
		final Object[] offers = new Object[2];
		CPIProducts.getProducts((status, error, products) -> {
			offers[1] = products;
			offers[0] = status;
		});
		SignIn.waitFor(() -> offers[0] != null);
		@SuppressWarnings("unchecked")
		CPIProduct offer = ((List<CPIProduct>) offers[1]).get(0);

		final Object[] accepted = new Object[1];
		CPIProducts.acceptOffer(offer, (status, error) -> accepted[0] = status);
		SignIn.waitFor(() -> accepted[0] != null);
		assertEquals(SimpleAPIStatus.success, accepted[0]);
		assertEquals(1, Social.cpiPings().size());
		assertTrue(Social.cpiPings().get(0).startsWith("click offer-other-app " + id));
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.example.othergame", store.getDataString());
	}
}
