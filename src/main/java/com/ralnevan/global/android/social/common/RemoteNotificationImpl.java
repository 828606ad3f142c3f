/*
 * Forwards remote-notification requests to WWRemoteNotification. Each call adds the boot server
 * from the app config, the app key and a new client factory, all read from the RalnevanImpl
 * singleton. The static initializer registers one instance with RemoteNotification when this class
 * is loaded. Results reach the caller only through the callback it passes in.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.data.RemoteNotificationPayload;
import com.ralnevan.global.android.data.User;
import com.ralnevan.ww.android.social.WWRemoteNotification;

@PublicAPI
public class RemoteNotificationImpl extends CommonAPIBase implements
        IRemoteNotificationImpl {
    /**
     * Static initializers run in textual order, so this field is assigned before the block below
     * reads it. Placing the block above the field would register null.
     */
    private static IRemoteNotificationImpl impl = new RemoteNotificationImpl();

    static {
        RemoteNotification.setRemoteNotificationImpl(impl);
    }

    @Override
    public void send(User receiver, RemoteNotificationPayload data,
            RemoteNotification.ISendCallback callback) {

        // receiver.getId() is evaluated before the call, so a null receiver throws here and the
        // callback is never reached.
        WWRemoteNotification.send(receiver.getId(), data,
                RalnevanImpl.getInstance().getAppConfig().getBootServer(),
                RalnevanImpl.getInstance().getAppKey(),
                RalnevanImpl.getInstance().newClientFactory(), callback);

    }

    @Override
    public void setRemoteNotificationsEnabled(boolean enabled,
            RemoteNotification.ISetRemoteNotificationsEnabledCallback callback) {
        WWRemoteNotification.setRemoteNotificationsEnabled(enabled, RalnevanImpl
                .getInstance().getAppConfig().getBootServer(), RalnevanImpl
                .getInstance().getAppKey(), RalnevanImpl.getInstance()
                .newClientFactory(), callback);
    }

    @Override
    public void getRemoteNotificationsEnabled(
            RemoteNotification.IGetRemoteNotificationsEnabledCallback callback) {
        WWRemoteNotification.getRemoteNotificationsEnabled(RalnevanImpl
                .getInstance().getAppConfig().getBootServer(), RalnevanImpl
                .getInstance().getAppKey(), RalnevanImpl.getInstance()
                .newClientFactory(), callback);
    }
}
