package com.ralnevan.global.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import com.ralnevan.global.android.bank.RetryTransactionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import testsupport.PlatformTestRunner;

@RunWith(PlatformTestRunner.class)
public class ReceiversTest {

	/** A receiver an app names in InstallReceiver's "forward.to.*" meta-data. */
	public static class Forwarded extends BroadcastReceiver {
		static Intent received;

		@Override
		public void onReceive(Context context, Intent intent) {
			received = intent;
		}
	}

	@Test
	public void installReferrerIsKeptDecodedAndForwarded() {
		Application app = RuntimeEnvironment.getApplication();
		ActivityInfo info = new ActivityInfo();
		info.packageName = app.getPackageName();
		info.name = InstallReceiver.class.getName();
		info.metaData = new Bundle();
		info.metaData.putString("forward.to.tracker", Forwarded.class.getName());
		shadowOf(app.getPackageManager()).addOrUpdateReceiver(info);

		Intent install = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "utm_source%3Dnews%26utm_campaign%3Dspring");
		app.sendBroadcast(install);
		ShadowLooper.idleMainLooper();

		assertEquals("utm_source=news&utm_campaign=spring", InstallReceiver.getInstallReferrer(app));
		assertEquals("utm_source%3Dnews%26utm_campaign%3Dspring", Forwarded.received.getStringExtra("referrer"));

		// The first referrer stays.
		app.sendBroadcast(install.putExtra("referrer", "utm_source%3Dother"));
		ShadowLooper.idleMainLooper();
		assertEquals("utm_source=news&utm_campaign=spring", InstallReceiver.getInstallReferrer(app));

		// A referrer that can't be decoded is still forwarded.
		app.sendBroadcast(install.putExtra("referrer", "utm_source%3"));
		ShadowLooper.idleMainLooper();
		assertEquals("utm_source%3", Forwarded.received.getStringExtra("referrer"));
	}

	@Test
	public void alarmFiresTheReceiverWhichStartsTheRetryService() {
		Application app = RuntimeEnvironment.getApplication();
		long now = System.currentTimeMillis();
		new RalnevanAlarm(RalnevanAlarmReceiver.class.getName(), null).initialize(app, 60000, false);

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertTrue(alarm.getTriggerAtMs() >= now + 60000);
		alarms.fireAlarm(alarm);
		ShadowLooper.idleMainLooper();

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(RetryTransactionService.class.getName(), started.getComponent().getClassName());

		// A cancelled alarm never fires.
		RalnevanAlarm retry = new RalnevanAlarm(RalnevanAlarmReceiver.class.getName(), null);
		retry.initialize(app, 60000, true);
		retry.cancelAlarm(app);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void androidIntentReceiverLogsMissingAccounts() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.google.android.gsf.LOGIN_ACCOUNTS_MISSING").setPackage(app.getPackageName()));
		ShadowLooper.idleMainLooper();

		ShadowLog.LogItem logged = ShadowLog.getLogsForTag("AndroidIntentReceiver").get(0);
		assertEquals(Log.ERROR, logged.type);
		assertTrue(logged.msg.contains("No Google account"));
	}
}
