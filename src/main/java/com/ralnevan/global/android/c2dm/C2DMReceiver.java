package com.ralnevan.global.android.c2dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.common.android.c2dm.CommonC2DMReceiver;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.notification.AuthNotifications;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.ui.NotificationActivity;
import com.ralnevan.global.android.util.MLog;
import com.ralnevan.ww.android.util.RalnevanResources;

import java.util.Date;

/**
 * Push registration: asks the push service for this device's id and sends the id it answers with
 * to the server. A push message becomes a notification whose tap opens NotificationActivity.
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

    static {
        // The server refuses an id that came before anybody signed in, so the stored id is sent
        // again at each sign-in.
        AuthNotifications.UserLogin.addObserver(new NotificationCenter.INotificationCenterCallback() {
            @Override
            public void onNotificationReceived(com.ralnevan.global.android.notification.Notification note) {
                String registrationId = __private.getRegistrationId(RalnevanImpl.__private.getContext());
                if (registrationId.length() > 0) {
                    sendRegistrationId(registrationId);
                }
            }
        });
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        sendRegistrationId(registrationId);
    }

    private static void sendRegistrationId(String registrationId) {
        CommonC2DMReceiver.tryRegisterDeviceToken(registrationId,
                RalnevanImpl.__private.getAppConfig().getBootServer(),
                RalnevanImpl.__private.getAppConfig().getAppKey(),
                RalnevanImpl.__private.newClientFactory());
    }

    /**
     * Shows the message's "title" (the app's name when absent) and "message". The tap hands every
     * field of the message to NotificationActivity in the "__ralnevan_intent" bundle.
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        String title = intent.getStringExtra("title");
        if (title == null) {
            title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        long when = System.currentTimeMillis();
        int icon = RalnevanResources.drawable(context, "ralnevan_notification_badge_n_community");

        Intent open = new Intent(context, NotificationActivity.class);
        open.putExtra("__ralnevan_intent", intent.getExtras());
        PendingIntent contentIntent = PendingIntent.getActivity(context, (int) when, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationStyleDiscover style = new NotificationStyleDiscover(context);
        RemoteViews view = new RemoteViews(context.getPackageName(), RalnevanResources.layout(context,
                "largeIcon".equals(intent.getStringExtra("style")) ? "ralnevan_notification_largeicon" : "ralnevan_notification_normal"));
        view.setImageViewResource(RalnevanResources.id(context, "ralnevan_notification_image"), icon);
        view.setTextViewText(RalnevanResources.id(context, "ralnevan_notification_title"), title);
        view.setTextColor(RalnevanResources.id(context, "ralnevan_notification_title"), style.getTitleColor());
        view.setTextViewText(RalnevanResources.id(context, "ralnevan_notification_text"), message);
        view.setTextColor(RalnevanResources.id(context, "ralnevan_notification_text"), style.getTextColor());
        view.setTextViewText(RalnevanResources.id(context, "ralnevan_notification_time"), DateFormat.getTimeFormat(context).format(new Date(when)));
        view.setTextColor(RalnevanResources.id(context, "ralnevan_notification_time"), style.getTextColor());

        Notification notification = new Notification.Builder(context)
                .setSmallIcon(icon)
                .setTicker(message)
                .setWhen(when)
                .setContentTitle(title)
                .setContentText(message)
                .setContent(view)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify((int) when, notification);
    }

    @Override
    protected void onError(Context context, String error) {
        MLog.e(TAG, "Push registration error: " + error);
    }
}
