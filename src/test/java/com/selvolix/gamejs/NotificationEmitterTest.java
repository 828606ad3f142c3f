package com.selvolix.gamejs;

import static com.selvolix.gamejs.activity.GameJSActivityTest.onEngineThread;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.selvolix.gamejs.activity.GameJSActivity;
import com.selvolix.gamejs.activity.GameJSActivityTest;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import testsupport.PlatformTestRunner;

/** Local notifications the script schedules through the engine (NotificationEmitter). */
@RunWith(PlatformTestRunner.class)
@Config(shadows = ShadowNgJNI.class)
public class NotificationEmitterTest {

    GameJSActivity activity;
    ShadowAlarmManager alarms;

    @Before
    public void startGame() {
        GameJSActivityTest.cacheGLCapabilities();
        activity = Robolectric.buildActivity(GameJSActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    static String notification(String alert) {
        return "{\"tag\":\"t\",\"aps\":{\"alert\":\"" + alert + "\"}}";
    }

    @Test
    public void scheduleListCancelOneCancelAll() throws Exception {
        onEngineThread(() -> NgJNI.scheduleLocalNotification(notification("Energy full"), 2000000000, 11));
        String first = ShadowNgJNI.await("notifications 11 ");
        onEngineThread(() -> NgJNI.scheduleLocalNotification(notification("Come back"), 2000003600, 12));
        String second = ShadowNgJNI.await("notifications 12 ");
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(2000000000000L, alarms.peekNextScheduledAlarm().triggerAtTime);

        onEngineThread(() -> NgJNI.getAllScheduledLocalNotifications(13));
        JSONArray all = new JSONArray(ShadowNgJNI.await("notifications 13 "));
        assertEquals(2, all.length());

        onEngineThread(() -> NgJNI.cancelScheduledLocalNotification(first));
        assertEquals(1, alarms.getScheduledAlarms().size());
        onEngineThread(() -> NgJNI.getAllScheduledLocalNotifications(14));
        all = new JSONArray(ShadowNgJNI.await("notifications 14 "));
        assertEquals(1, all.length());
        assertEquals(second, all.getJSONObject(0).getString("id"));
        assertEquals("Come back", all.getJSONObject(0).getJSONObject("aps").getString("alert"));

        onEngineThread(() -> NgJNI.cancelAllLocalScheduledNotifications());
        assertEquals(0, alarms.getScheduledAlarms().size());
        onEngineThread(() -> NgJNI.getAllScheduledLocalNotifications(15));
        assertEquals("[]", ShadowNgJNI.await("notifications 15 "));
    }

    @Test
    public void dueNotificationIsShownAndOpensTheGame() throws Exception {
        onEngineThread(() -> NgJNI.scheduleLocalNotification(notification("Energy full"), 2000000000, 21));
        ShadowNgJNI.await("notifications 21 ");

        // The alarm goes off.
        alarms.peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification("t", 1);
        assertEquals("Energy full", shown.tickerText.toString());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(GameJSActivity.class.getName(), open.getComponent().getClassName());

        // Opening it hands its payload to the engine.
        Robolectric.buildActivity(GameJSActivity.class, open).setup();
        String payload = ShadowNgJNI.await("push ");
        assertEquals("Energy full", new org.json.JSONObject(payload).getJSONObject("aps").getString("alert"));
    }
}
