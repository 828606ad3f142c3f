package com.ralnevan.global.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.util.MLog;

@PublicAPI
public class RalnevanAlarm {
	private PendingIntent recurringAlarm;
	private String TAG = RalnevanAlarm.class.getName();
	private String receiver;
	private String service;
	
	/**
	 * Default RalnevanAlarm constructor.
	 *
	 * @param receiverClass the class that will receive the OS ALARM event.
	 * @param serviceClass the class that will be start after alarm event
	 */
	public RalnevanAlarm(String receiverClass, String serviceClass) {
		receiver = receiverClass;
		service = serviceClass;
	}
	
	/**
	 * Set Alarm with trigger time value.
	 *
	 * @param context the application context.
	 * @param time alarm trigger time, in milliseconds from now (and the period of a recurring alarm).
	 * @param recurring if TRUE recurring alarm, SINGLE alarm if FALSE.
	 */
	public void initialize(Context context, int time, boolean recurring) {
		initAlarm(context, time, recurring);
	}

	private void initAlarm(Context context, int time, boolean recurring) {
		try {
			MLog.d(TAG, "Starting Ralnevan Alarm for: " + receiver);
			Intent alarm = new Intent(context, Class.forName(receiver)); 
			alarm.setAction(service);
			recurringAlarm = PendingIntent.getBroadcast(context, 0, alarm, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);    
			if (alarms != null) {
				if (recurring) {
					alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, time, recurringAlarm);
				} else {
					alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, recurringAlarm);
				}
			}
		} catch (ClassNotFoundException e) {
			MLog.e(TAG, "Exception in RalnevanAlarm: ", e);
		}
	}
	
	/**
	 * Cancel alarm.
	 */
	public void cancelAlarm(Context context) {
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);    
		if (recurringAlarm == null) {
			try {
				Intent alarm = new Intent(context, Class.forName(receiver));
				alarm.setAction(service);
				recurringAlarm = PendingIntent.getBroadcast(context, 0, alarm, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
			} catch (ClassNotFoundException e) {
				MLog.e(TAG, "Exception in RalnevanAlarm: ", e);
			}
		}
		if (alarms != null && recurringAlarm != null) {
			alarms.cancel(recurringAlarm);
		}
	}
}
