/*
 * Broadcast receiver that treats the received intent's action as a service class name and starts
 * that service.
 */
package com.ralnevan.global.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.util.MLog;

@PublicAPI
public class RalnevanAlarmReceiver extends BroadcastReceiver {
	private static final String TAG = RalnevanAlarmReceiver.class.getName();
	@Override
	public void onReceive(Context context, Intent intent) {
		// Start the service named by the action, RetryTransactionService by default
		String action = intent.getAction();
			try {
				MLog.d(TAG, "Ralnevan Alarm Received starting service: " + action);
				// Covers intents sent without an action.
				if (action == null) {
					action = "com.ralnevan.global.android.bank.RetryTransactionService";
				}
				// Class.forName resolves the name, so an action that isn't a loadable class ends
				// in the catch below and no service starts.
				Intent service = new Intent(context, Class.forName(action));
				context.startService(service);
			} catch (ClassNotFoundException e) {
				MLog.e(TAG, "RalnevanAlarmReceiver exception: ", e);
			}
	}
}
