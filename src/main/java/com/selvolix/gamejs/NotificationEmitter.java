package com.selvolix.gamejs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.selvolix.gamejs.activity.GameJSActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local notifications the script schedules: each is kept in preferences under its id and set as
 * an alarm; when the alarm fires, Receiver shows it (NgJNI.showLocalNotification). Answers go to
 * the engine through NgJNI.gotLocalNotifications with the caller's callback id: the new id for a
 * schedule, the JSON array of scheduled notifications for a listing.
 */
public class NotificationEmitter {

    private static final String TAG = "NotificationEmitter";
    private static final String PREFS = "com.selvolix.gamejs.localnotifications";
    private static final String NEXT_ID = "__next_id";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static PendingIntent alarmIntent(Context context, String id) {
        Intent intent = new Intent(context, Receiver.class).putExtra("id", id);
        return PendingIntent.getBroadcast(context, Integer.parseInt(id), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** time: when to show it, in seconds since 1970. */
    public static void scheduleLocal(String json, int time, int callbackId, GameJSActivity activity) {
        try {
            SharedPreferences prefs = prefs(activity);
            int next = prefs.getInt(NEXT_ID, 1);
            String id = String.valueOf(next);
            JSONObject entry = new JSONObject(json).put("id", id).put("time", time);
            prefs.edit().putInt(NEXT_ID, next + 1).putString(id, entry.toString()).commit();
            AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            alarms.set(AlarmManager.RTC_WAKEUP, time * 1000L, alarmIntent(activity, id));
            NgJNI.gotLocalNotifications(id, callbackId);
        } catch (JSONException e) {
            Log.e(TAG, "Not scheduling notification due to exception: " + e);
            NgJNI.gotLocalNotifications("", callbackId);
        }
    }

    public static void cancelScheduledLocal(String id, GameJSActivity activity) {
        if (prefs(activity).contains(id)) {
            PendingIntent pi = alarmIntent(activity, id);
            ((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
            pi.cancel();
            prefs(activity).edit().remove(id).commit();
        }
    }

    public static void cancelAllScheduledLocal(GameJSActivity activity) {
        for (String id : prefs(activity).getAll().keySet()) {
            if (!NEXT_ID.equals(id)) {
                cancelScheduledLocal(id, activity);
            }
        }
    }

    public static void getAllScheduledLocal(int callbackId, GameJSActivity activity) {
        JSONArray all = new JSONArray();
        for (java.util.Map.Entry<String, ?> e : prefs(activity).getAll().entrySet()) {
            if (!NEXT_ID.equals(e.getKey())) {
                try {
                    all.put(new JSONObject((String) e.getValue()));
                } catch (JSONException ex) {
                    Log.e(TAG, "Bad stored notification " + e.getKey());
                }
            }
        }
        NgJNI.gotLocalNotifications(all.toString(), callbackId);
    }

    /** The alarm of a scheduled notification: shows it while the game runs. */
    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String id = intent.getStringExtra("id");
            String entry = prefs(context).getString(id, null);
            prefs(context).edit().remove(id).commit();
            if (entry != null && GameJSActivity.getActivity() != null) {
                NgJNI.showLocalNotification(entry);
            } else {
                Log.w(TAG, "Notification " + id + " not shown: the game is not running");
            }
        }
    }
}
