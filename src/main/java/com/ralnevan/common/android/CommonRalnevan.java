package com.ralnevan.common.android;

import android.content.Context;

import com.ralnevan.ww.android.AppConfig;
import com.ralnevan.ww.android.Session;
import com.ralnevan.ww.android.WWRalnevan;

/**
 * Forwards each initialization step to WWRalnevan. The three hooks are separate, so each must be
 * called when its object becomes available.
 */
public class CommonRalnevan {
	
	public static void onContextInitialized(final Context applicationContext) {
		WWRalnevan.onContextInitialized(applicationContext);
	}
	
	public static void onAppConfigInitialized(final AppConfig appConfig) {
		WWRalnevan.onAppConfigInitialized(appConfig);
	}
	
	public static void onSessionInitialized(final Session session) {
		WWRalnevan.onSessionInitialized(session);
	}
}
