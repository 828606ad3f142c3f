package com.ralnevan.global.android.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.common.android.c2dm.CommonC2DMReceiver;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.util.MLog;

/**
 * Push registration: asks the push service for this device's id and sends the id it answers with
 * to the server.
 */
@PrivateAPI
public class C2DMReceiver extends C2DMBaseReceiver {

	private static final String TAG = "C2DMReceiver";

	public static final String REGISTER_INTENT = "com.google.android.c2dm.intent.REGISTER";

	/**
	 * Asks the push service for a registration id; its answer comes back as a REGISTRATION
	 * broadcast.
	 */
	public static void register(Context context) {
		Intent intent = new Intent(REGISTER_INTENT);
		intent.setPackage("com.google.android.gsf");
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		context.startService(intent);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		CommonC2DMReceiver.tryRegisterDeviceToken(registrationId,
				RalnevanImpl.__private.getAppConfig().getBootServer(),
				RalnevanImpl.__private.getAppConfig().getAppKey(),
				RalnevanImpl.__private.newClientFactory());
	}

	@Override
	protected void onError(Context context, String error) {
		MLog.e(TAG, "Push registration error: " + error);
	}
}
