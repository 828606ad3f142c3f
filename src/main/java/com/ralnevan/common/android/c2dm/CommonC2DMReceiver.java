/*
 * Forwards a device token to WWC2DMReceiver for registration with the app server, and returns its
 * boolean result unchanged.
 */
package com.ralnevan.common.android.c2dm;

import com.ralnevan.ww.android.c2dm.WWC2DMReceiver;
import com.ralnevan.ww.android.network.IRalnevanHttpClientFactory;

public class CommonC2DMReceiver {
	
	public static boolean tryRegisterDeviceToken(final String deviceToken, final String appServerURL, final String baseWebViewURL, final IRalnevanHttpClientFactory moHTTPClientFactory) {
		return WWC2DMReceiver.tryRegisterDeviceToken(deviceToken, appServerURL, baseWebViewURL, moHTTPClientFactory);
	}

}
