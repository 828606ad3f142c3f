package com.ralnevan.global.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import testsupport.PlatformTestRunner;
import testsupport.SignIn;

@RunWith(PlatformTestRunner.class)
public class SdkStartTest {

	@Test
	public void initializeThenLifecycle() throws Exception {
		SignIn.resetSdk();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Ralnevan sdk = Ralnevan.getInstance();

		// Before initialize the lifecycle calls only log.
		assertFalse(Ralnevan.isInitialized());
		sdk.onResume();
		sdk.onPause();
		sdk.onStop();
		sdk.onRestart();
		sdk.onDestroy();

		Ralnevan.initialize(activity, ServerMode.SANDBOX, "game-key", "1.2", "consumer", "secret");
		ShadowLooper.idleMainLooper();

		assertTrue(Ralnevan.isInitialized());
		assertEquals("game-key", sdk.getAppKey());
		assertEquals("1.2", sdk.getAppVersion());
		assertEquals(activity.getString(activity.getResources().getIdentifier("ralnevan_sdkVersion", "string", activity.getPackageName())), sdk.getSDKVersion());
		String vendorId = Ralnevan.getRalnevanVendorId();
		assertTrue(vendorId, vendorId.matches("[0-9a-f]{40}"));
		assertEquals(vendorId, Ralnevan.getRalnevanVendorId());

		// Initialize loaded the localized error texts.
		assertEquals("Network Unavailable", new Error(ErrorMap.NETWORK_UNAVAILABLE).getLocalizedDescription());

		sdk.onResume();
		sdk.onPause();
		sdk.onStop();
		sdk.onRestart();
		sdk.onDestroy();
		assertTrue(Ralnevan.isInitialized());
	}
}
